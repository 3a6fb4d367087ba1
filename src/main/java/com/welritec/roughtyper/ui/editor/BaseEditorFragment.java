/*
 * An abstract editor fragment that fixes the lifecycle order and leaves the editing work to
 * subclasses. onCreateView inflates the root through inflateRootLayout, then loads the default
 * shared preferences, then calls findViews, so subclasses can bind their views against root.
 * onStart registers the fragment as the main activity's editor, calls registerInApp, and reads the
 * auto-indent and skip-line flags, each defaulting to true, before the base onStart runs.
 */
package com.welritec.roughtyper.ui.editor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.welritec.roughtyper.Models.Note;
import com.welritec.roughtyper.MyApplication;

public abstract class BaseEditorFragment extends Fragment {
    final String TAG = "BaseEditorFragment";
    protected SharedPreferences sharedPreferences;
    /**
     * Both flags are reread on every onStart, so a settings change takes effect the next time the
     * fragment starts.
     */
    boolean isAutoIndent;
    boolean isSkipLine;
    protected View root;

    public void freshPreferences() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflateRootLayout(inflater, container);

        freshPreferences();
        findViews();
        return root;
    }

    @Override
    public void onStart() {
        MyApplication.getApplication().getMainActivity().setEditorFragment(this);

        registerInApp();
        isAutoIndent = sharedPreferences.getBoolean("is_auto_indent", true);
        isSkipLine = sharedPreferences.getBoolean("is_skip_line", true);
        super.onStart();
    }

    //滚动时切换fab与md图标的显示
    public class HideFabOnScroll implements View.OnScrollChangeListener {
        @Override
        public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // Under 50 the fab and the md icon are shown.
            if (scrollY < 50) {
                MyApplication.getApplication().getMainActivity().showFab();
                tryShowMdIcon();
            } else {
                MyApplication.getApplication().getMainActivity().hideFab();
                tryHideMdIcon();
            }
        }
    }

    /**
     * Runs before sharedPreferences is loaded, so an implementation must not read preferences
     * here; findViews runs after both root and sharedPreferences are set.
     */
    abstract View inflateRootLayout(LayoutInflater inflater, ViewGroup container);

    abstract void registerInApp();

    abstract void findViews();

    public abstract void unFocusEdit();

    public abstract void tryShowMdIcon();

    public abstract void tryHideMdIcon();

    abstract void execAutoIndentSkipLine(StringBuffer s, int startPosition);

    public abstract void initEditorFromDb();

    public abstract void toPlainTools();

    public abstract void toMdTools();

    public abstract void enableEdits();

    public abstract void disableEdits();

    abstract void removeAllTextWatcher();

    abstract void addAllTextWatcher();

    abstract void copyEditTextToCurrentNote(Note currentNote);

    public abstract void switchToNote(Note targetNote);

}
