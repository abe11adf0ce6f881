precision mediump float;
uniform sampler2D u_TextureUnit0;
uniform sampler2D u_TextureUnit1;
uniform float u_Progress;
varying vec2 v_TextureCoordinates;

void main() {
    vec2 p = v_TextureCoordinates;
    // Five rings swept in turn from the centre outwards
    vec2 d = p - 0.5;
    float mask = step((floor(length(d) / 0.7072 * 5.0) + atan(d.y, d.x) / 6.2832 + 0.5) / 5.0, u_Progress);
    gl_FragColor = mix(texture2D(u_TextureUnit0, p), texture2D(u_TextureUnit1, p), mask);
}
