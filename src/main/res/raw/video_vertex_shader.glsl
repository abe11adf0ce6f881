uniform mat4 u_Matrix;
uniform mat4 u_TextureMatrix;
attribute vec4 a_Position;
attribute vec2 a_TextureCoordinates;
varying vec2 v_TextureCoordinates;

void main() {
    v_TextureCoordinates = (u_TextureMatrix * vec4(a_TextureCoordinates, 0.0, 1.0)).xy;
    gl_Position = u_Matrix * a_Position;
}
