package programs;

import android.content.Context;
import android.opengl.GLES11Ext;

import com.almevel.m4dplayer.R;

/**
 * Draws an external (SurfaceTexture) texture, such as an offscreen web page, with an alpha.
 */
public class ExternalTextureProgram extends ImageProgram {
    public ExternalTextureProgram(Context context) {
        super(context, R.raw.external_fragment_shader, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }
}
