// Stand-in for the game (the engine's activity): starts the login version of the anti-addiction
// module, or the no-login version when its intent carries the extra "noLogin", and hands its
// onResume and onPause on to ExtentionManager.
package ggb.wb.az.ssbk.ppdfk;

import android.app.Activity;
import android.os.Bundle;

import com.drameVio.AntiAddictionExt;
import com.drameVio.ExtentionManager;
import com.drameVio.NoLoginAntiAddictionExt;
import com.libVigame.VigameLoader;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VigameLoader.mActivity = this;
        if (getIntent().hasExtra("noLogin")) {
            NoLoginAntiAddictionExt.getInstance().init(this);
        } else {
            AntiAddictionExt.getInstance().init(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExtentionManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ExtentionManager.getInstance().onPause(this);
    }
}
