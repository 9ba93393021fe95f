/*
 * Settings screen built from a preference XML resource and placed inside a custom layout, whose
 * main frame receives the preference list. An isLoading flag inherited from the base fragment
 * gates user actions. The preference click listener, the title-tap handler and the back key each
 * refuse to act while the flag is set, and set it before acting. The preference change listener
 * clears it again. Leaving by title tap or back key switches to the top screen through
 * FragmentNavigator. onPause may submit a text-check task on the view, and onDestroy releases the
 * title image.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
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

public class SettingFragment extends PreferenceBaseFragment {
    /**
     * Registered only on the tenant preference in onCreatePreferences. It returns true for the
     * "WEBAPP_URL" key and false for any other key.
     */
    public Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            // ローディング中は操作しない
            if (isLoading) {
                return false;
            }
            // The flag stays set until preferenceChangeListener clears it. Until then, further
            // preference taps, title taps and back presses are all refused.
            isLoading = true;

            switch (key) {
                case "WEBAPP_URL":
                    return true;
                default:
                    return false;
            }
        }
    };
    /**
     * Bound in onCreatePreferences to the "WEBAPP_URL" entry, so that entry in set001_preference
     * must be a CNDETenantPreference.
     */
    public CNDETenantPreference tenantPreference = null;
    public String tenantKey = "";
    /**
     * Found in the activity layout in onActivityCreated. In onDestroy its content is cleared
     * before the reference is dropped.
     */
    public ImageView titleImage = null;
    public Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Called when the tenant dialog closes: releases the lock the click listener set.
            isLoading = false;
            // Returning true accepts newValue, so the preference keeps the change.
            return true;
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference tree must exist before findPreference can locate the tenant entry below.
        setPreferencesFromResource(R.xml.set001_preference, rootKey);
        // findPreference yields null if the XML has no "WEBAPP_URL" key, and the listener calls
        // below would then throw.
        tenantPreference = findPreference("WEBAPP_URL");
        tenantPreference.setOnPreferenceClickListener(preferenceClickListener);
        tenantPreference.setOnPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The title views below are looked up in the activity's layout, not in this fragment's
        // view, so the hosting activity must contain them.
        AppLog.logMessage(3, this, "onActivityCreated", "called");

        // 画面タイトルのレイアウトを取得
        LinearLayout titleLayout = (LinearLayout) getActivity().findViewById(R.id.set001_linear_title);
        // 画面タイトル領域のイメージ表示用View を取得
        this.titleImage = (ImageView) getActivity().findViewById(R.id.set001_img_title);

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
                // Same guard as the preference listener: a title tap while busy does nothing.
                if (isLoading) {
                    return;
                }

                // Set before navigating so that repeated taps during the fragment switch are
                // ignored.
                isLoading = true;
                FragmentNavigator.instance.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
            }
        });

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLog.logAt(3, this, "onCreateView", null);

        // The custom layout wraps the list. The base class builds the preference list, which is
        // then added into the set001_main_frame group.
        View view = inflater.inflate(R.layout.set001_appsetting, container, false);
        ViewGroup ll = (ViewGroup) view.findViewById(R.id.set001_main_frame);

        // ll is passed as the container for building the list; the list is attached to ll only
        // later, by addView.
        View list = super.onCreateView(inflater, ll, savedInstanceState);

        Context appContext = AppState.appContext;
        // Without an application context or a RecyclerView in the list, nothing is added, and the
        // frame stays empty.
        if (appContext != null && appContext.getResources() != null) {
            RecyclerView mRecyclerView = (RecyclerView) list.findViewById(R.id.recycler_view);
            if (mRecyclerView != null) {
                AppState.appContext.getResources();
                // Marks the RecyclerView size as unaffected by adapter content changes.
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setBackgroundColor(
                        AppState.appContext.getColor(R.color.common_cell_background));
                // WRAP_CONTENT height sizes the list to its rows instead of filling the frame.
                mRecyclerView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                // Added only after styling succeeded, inside both checks.
                ll.addView(list);
            }
        }

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.logMessage(3, this, "onDestroyView", "called");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        AppLog.logAt(3, this, "onDetach", null);
    }

    @Override
    public void onPause() {
        super.onPause();

        AppLog.logMessage(3, this, "onPause", "called");

        // When the feature is ready, the first TextView in the view tree (or the root itself, if
        // it is a TextView) supplies the title text for the check.
        if (AppState.isFeatureReady()) {
            View actParentView = getView();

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
            // autoRefresh is cleared before submitting, so each time the flag is set yields at
            // most one "text_check" task; its handle is kept in pendingTask.
            if (actParentView != null && true == autoRefresh) {
                autoRefresh = false;
                pendingTask = TaskExecutor.submit(String.valueOf("text_check"),
                        new OverlapTask(actParentView, title, SettingFragment.class.getSimpleName()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.logMessage(3, this, "onResume", "called");
    }

    @Override
    public void onStart() {
        // 自身をリスナーとして設定
        super.onStart();

        AppLog.logMessage(3, this, "onStart", "called");
    }

    @Override
    public void onStop() {
        super.onStop();

        AppLog.logMessage(3, this, "onStop", "called");
    }

    @Override
    public boolean onBackPressed() {
        // 戻るボタン押下時はトップ画面へ遷移する
        if (isLoading) {
            // Returning true while busy consumes the back press without navigating.
            return true;
        }

        isLoading = true;
        // The navigator's result becomes the back-press result.
        return FragmentNavigator.instance.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Clears the title image content before the reference is dropped; titleImage may still be
        // null if the activity lacked that view.
        DisplayHelper.clearViewContent(this.titleImage);

        this.titleImage = null;
    }

}
