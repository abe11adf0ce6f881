precision mediump float;
uniform sampler2D u_TextureUnit0;
uniform sampler2D u_TextureUnit1;
uniform float u_Progress;
varying vec2 v_TextureCoordinates;

void main() {
    vec2 p = v_TextureCoordinates;
    // Blocks grow to the middle of the transition, where the slides swap, then shrink
    float cells = mix(256.0, 8.0, 1.0 - abs(u_Progress * 2.0 - 1.0));
    vec2 q = (floor(p * cells) + 0.5) / cells;
    gl_FragColor = mix(texture2D(u_TextureUnit0, q), texture2D(u_TextureUnit1, q), step(0.5, u_Progress));
}
