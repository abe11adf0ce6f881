precision mediump float;
uniform sampler2D u_TextureUnit0;
uniform sampler2D u_TextureUnit1;
uniform float u_Progress;
varying vec2 v_TextureCoordinates;

void main() {
    vec2 p = v_TextureCoordinates;
    // The incoming slide stretches in from the left and squeezes the outgoing one
    float edge = u_Progress;
    vec4 from = texture2D(u_TextureUnit0, vec2((p.x - edge) / max(1.0 - edge, 0.0001), p.y));
    vec4 to = texture2D(u_TextureUnit1, vec2(p.x / max(edge, 0.0001), p.y));
    gl_FragColor = mix(from, to, step(p.x, edge));
}
