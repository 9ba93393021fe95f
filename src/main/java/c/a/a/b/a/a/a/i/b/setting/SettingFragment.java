package c.a.a.b.a.a.a.i.b.setting;

import app.image.k;
import app.image.n;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.task.TaskExecutor;
import app.device.capability.DisplayHelper;
import app.log.AppLog;
import app.logcat.time.TextChecker;
import app.runtime.AppState;
import app.ui.base.PreferenceBaseFragment;
import app.ui.fragment.FragmentNavigator;
import app.view.overlap.OverlapTask;

import com.ntware.mobile.uniFLOWOnline.R;

import java.util.ArrayList;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.setting.CNDETenantPreference;

public class SettingFragment extends PreferenceBaseFragment {
    public Preference.d_2 preferenceClickListener = new Preference.d_2() {
        @Override
        public boolean a(Preference preference) {
            String key = preference.d0;

            // ローディング中は操作しない
            if (isLoading) {
                return false;
            }
            isLoading = true;

            switch (key) {
                case "WEBAPP_URL":
                    return true;
                default:
                    return false;
            }
        }
    };
    public CNDETenantPreference tenantPreference = null;
    public String tenantKey = "";
    public ImageView titleImage = null;
    public Preference.c_2 preferenceChangeListener = new Preference.c_2() {};

    @Override
    public void D(Bundle savedInstanceState) {

        v0 = true;

        AppLog.logMessage(3, this, "onActivityCreated", "called");

        // 画面タイトルのレイアウトを取得
        LinearLayout titleLayout = (LinearLayout) i().findViewById(R.id.set001_linear_title);
        // 画面タイトル領域のイメージ表示用View を取得
        this.titleImage = (ImageView) i().findViewById(R.id.set001_img_title);

        // タイトルイメージを設定
        if (titleImage != null) {
            // タイトル画像を設定
            DisplayHelper.setDrawableIfPresent(
                    this.titleImage, 2131099864);
        }

        // タイトル押下でトップ画面へ遷移する
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoading) {
                    return;
                }

                isLoading = true;
                FragmentNavigator.instance.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
            }
        });

    }

    @Override
    public View I(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLog.logAt(3, this, "onCreateView", null);

        View view = inflater.inflate(R.layout.set001_appsetting, container, false);
        ViewGroup ll = (ViewGroup) view.findViewById(R.id.set001_main_frame);

        // Theme から リソースを取得する。
        TypedArray a = R0.obtainStyledAttributes(
                null, n.g, R.attr.preferenceFragmentCompatStyle, 0);
        S0 = a.getResourceId(0, S0);
        Drawable divider = a.getDrawable(1);
        int dividerHeight = a.getDimensionPixelSize(2, -1);

        boolean allowDividerAfterLastItem =
                a.getBoolean(3, true);

        a.recycle();

        LayoutInflater THInflater = inflater.cloneInContext(R0);
        View list = THInflater.inflate(S0, ll, false);

        View listContainer = list.findViewById(android.R.id.list_container);
        if (!(listContainer instanceof ViewGroup)) {
            throw new RuntimeException("Content has view with id attribute " +
                    "'android.R.id.list_container' that is not a ViewGroup class");
        }
        ViewGroup lc = (ViewGroup) listContainer;

        RecyclerView lw;
        // Android Autoの場合は既存のRecyclerViewを再利用する
        if (!R0.getPackageManager().hasSystemFeature("android.hardware.type.automotive")
                || (lw = (RecyclerView) lc.findViewById(R.id.recycler_view)) == null) {
            lw = (RecyclerView) THInflater.inflate(
                    R.layout.preference_recyclerview, lc, false);
            lw.setLayoutManager(new LinearLayoutManager(i()));
            lw.setAccessibilityDelegateCompat(new k(lw));
        }
        O0 = lw;
        O0.f(T0);
        T0.b = divider != null ? divider.getIntrinsicHeight() : 0;
        T0.a = divider;
        O0.M();
        if (dividerHeight != -1) {
            T0.b = dividerHeight;
            O0.M();
        }
        T0.c = allowDividerAfterLastItem;

        if (O0.getParent() == null) {
            lc.addView(O0);
        }
        U0.post(V0);

        Context appContext = AppState.appContext;
        if (appContext != null && appContext.getResources() != null) {
            RecyclerView mRecyclerView = (RecyclerView) list.findViewById(R.id.recycler_view);
            if (mRecyclerView != null) {
                AppState.appContext.getResources();
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setBackgroundColor(
                        AppState.appContext.getColor(R.color.common_cell_background));
                mRecyclerView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                ll.addView(list);
            }
        }

        return view;
    }


    @Override
    public void K() {
        U0.removeCallbacks(V0);
        U0.removeMessages(1);
        if (P0) {
            PreferenceGroup preferenceGroup = N0.g;
            if (preferenceGroup != null) {
                preferenceGroup.u();
            }
        }
        O0 = null;

        v0 = true;
        AppLog.logMessage(3, this, "onDestroyView", "called");
    }

    @Override
    public void L()
    {
        v0 = true;

        AppLog.logAt(3, this, "onDetach", null);
    }

    @Override
    public void O() {
        v0 = true;

        AppLog.logMessage(3, this, "onPause", "called");

        if (AppState.isFeatureReady()) {
            View actParentView = this.x0;

            TextView textView = null;

            if (null != actParentView) {
                if (actParentView instanceof ViewGroup) {
                    ArrayList<TextView> reTextViewList = new ArrayList<TextView>();
                    TextChecker.collectTextViews((ViewGroup)actParentView, reTextViewList);
                    if (0 < reTextViewList.size()) {
                        textView = reTextViewList.get(0);
                    }
                } else if (actParentView instanceof TextView) {
                    textView = (TextView) actParentView;
                }
            }

            String title = null;
            if ((null != textView) && (null != textView.getText())) {
                title = textView.getText().toString();
            }
            if (actParentView != null && true == autoRefresh) {
                autoRefresh = false;
                pendingTask = TaskExecutor.submit(String.valueOf("text_check"),
                        new OverlapTask(actParentView, title, SettingFragment.class.getSimpleName()));
            }
        }
    }

    @Override
    public void P() {
        v0 = true;

        AppLog.logMessage(3, this, "onResume", "called");
    }

    @Override
    public void R() {
        v0 = true;

        // 自身をリスナーとして設定
        N0.h = this;
        N0.i = this;

        AppLog.logMessage(3, this, "onStart", "called");
    }

    @Override
    public void S() {
        v0 = true;

        N0.h = null;
        N0.i = null;

        AppLog.logMessage(3, this, "onStop", "called");
    }

    @Override
    public boolean onBackPressed() {
        // 戻るボタン押下時はトップ画面へ遷移する
        if (isLoading) {
            return true;
        }

        isLoading = true;
        return FragmentNavigator.instance.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
    }

    @Override
    public void J(){
        super.J();

        DisplayHelper.clearViewContent(this.titleImage);

        this.titleImage = null;
    }

}
