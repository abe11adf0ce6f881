precision mediump float;
uniform sampler2D u_TextureUnit0;
uniform sampler2D u_TextureUnit1;
uniform float u_Progress;
varying vec2 v_TextureCoordinates;

void main() {
    vec2 p = v_TextureCoordinates;
    // Small squares in a random order
    float mask = step(fract(sin(dot(floor(p * 256.0), vec2(12.9898, 78.233))) * 43758.5453), u_Progress);
    gl_FragColor = mix(texture2D(u_TextureUnit0, p), texture2D(u_TextureUnit1, p), mask);
}
