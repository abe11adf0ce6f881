precision mediump float;
uniform sampler2D u_TextureUnit0;
uniform sampler2D u_TextureUnit1;
uniform float u_Progress;
varying vec2 v_TextureCoordinates;

void main() {
    vec2 p = v_TextureCoordinates;
    // A left-to-right wipe with a soft edge
    float mask = clamp((u_Progress * 1.2 - p.x) / 0.2, 0.0, 1.0);
    gl_FragColor = mix(texture2D(u_TextureUnit0, p), texture2D(u_TextureUnit1, p), mask);
}
