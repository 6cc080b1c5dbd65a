// Stand-in for the platform SDK's init parameters.
package com.garvobex.onesdk.frame.eneity.onesdk;

import android.content.Context;

/**
 * Only stores the values; nothing here reads them back.
 */
public class SDKInitInfo {
    private Context mCtx;
    private boolean supportReStart;

    public void setmCtx(Context mCtx) {
        this.mCtx = mCtx;
    }

    public void setSupportReStart(boolean supportReStart) {
        this.supportReStart = supportReStart;
    }
}
