precision mediump float;
uniform sampler2D u_TextureUnit0;
uniform sampler2D u_TextureUnit1;
uniform float u_Progress;
varying vec2 v_TextureCoordinates;

void main() {
    vec2 p = v_TextureCoordinates;
    // Four spokes sweeping around the centre
    vec2 d = p - 0.5;
    float mask = step(fract((atan(d.y, d.x) / 6.2832 + 0.5) * 4.0), u_Progress);
    gl_FragColor = mix(texture2D(u_TextureUnit0, p), texture2D(u_TextureUnit1, p), mask);
}
