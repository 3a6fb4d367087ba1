/*
 * Builds the settings screen: the activity hosts SettingsFragment, which inflates
 * root_preferences. The activity also registers itself with MyApplication so that the preference
 * button listeners can reach it. The fragment keeps references to the sync buttons and reacts to
 * clicks on two preference keys.
 */
package com.welritec.roughtyper.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welritec.roughtyper.MyApplication;
import com.welritec.roughtyper.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        // The button listeners in the settings package obtain this activity through
        // getSettingsActivity, so it has to be registered here before any button is tapped.
        MyApplication.getApplication().setSettingsActivity(this);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        public AppCompatButton uploadBtn;
        public AppCompatButton downloadBtn;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = super.onCreateView(inflater, container, savedInstanceState);
            MySyncButtonPreference preference = findPreference("my-button-preference");
            // The upload button comes from the preference's getter and the download button from a
            // view lookup; both are exposed as public fields.
            uploadBtn = preference.getUploadBtn();
            downloadBtn = view.findViewById(R.id.record_download_button);


            return view;

        }

        /**
         * Refreshes the editor's preferences when the skip-line option is clicked,
         * and opens a feedback mail when the feedback item is clicked.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // A click on is_skip_line makes the editor re-read its preferences so the option takes
            // effect; a click on feedback opens a prefilled mail.
            if (preference.getKey().equals("is_skip_line")) {
                MyApplication.getApplication().getEditorFragmentNew().freshPreferences();
                Toast.makeText(MyApplication.getContext(), "点击了\"换行时空一行\"按钮", Toast.LENGTH_LONG).show();

            } else if (preference.getKey().equals("feedback")) {
                Uri uri = Uri.parse("mailto:feedback@mail.example");
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);

                it.putExtra(Intent.EXTRA_SUBJECT, "对竹简笔记的反馈与建议");
                // The body is a template of three headed sections, each followed by blank lines
                // for the user to fill in.
                String body = "";
                body += "我遇到的问题：\n\n\n\n";
                body += "能否复现(复现此问题的详细步骤)：\n\n\n\n";
                body += "我的改进建议、吐槽：\n\n\n\n";
                it.putExtra(Intent.EXTRA_TEXT, body);
                // Wrapping the intent in a chooser lets the user pick which mail app handles the
                // mailto link.
                startActivity(Intent.createChooser(it, "请选择邮件应用以发送反馈邮件"));


            }


            // Every key falls through to the superclass, so its default click handling still
            // applies after the custom actions.
            return super.onPreferenceTreeClick(preference);
        }

    }


}
