precision mediump float;
uniform sampler2D u_TextureUnit0;
uniform sampler2D u_TextureUnit1;
uniform float u_Progress;
varying vec2 v_TextureCoordinates;

void main() {
    vec2 p = v_TextureCoordinates;
    // An 8x8 board: one colour of squares wipes in first, then the other
    vec2 cell = floor(p * 8.0);
    float mask = step(fract(p.x * 8.0) + mod(cell.x + cell.y, 2.0), u_Progress * 2.0);
    gl_FragColor = mix(texture2D(u_TextureUnit0, p), texture2D(u_TextureUnit1, p), mask);
}
