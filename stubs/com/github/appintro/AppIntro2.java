// Stand-in for AppIntro's AppIntro2 (AppIntro can't be fetched here): shows the added slides one at a
// time with Skip, Next and Done, and asks for permissions when the user leaves a given slide.
package com.github.appintro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class AppIntro2 extends AppCompatActivity {
    // Fixed, so that a restored slide finds its container again
    private static final int CONTAINER_ID = 0x00a11001;
    private static final int PERMISSIONS_REQUEST = 0xa11;

    private final List<Fragment> slides = new ArrayList<>();
    // Keyed by the 1-based number of the slide after which they are asked
    private final SparseArray<String[]> permissions = new SparseArray<>();
    private final SparseBooleanArray required = new SparseBooleanArray();
    private int current;
    private boolean wizardMode;
    private Button skip, next, done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = savedInstanceState == null ? 0 : savedInstanceState.getInt("slide");
        FrameLayout root = new FrameLayout(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container);
        LinearLayout bar = new LinearLayout(this);
        skip = button(bar, "Skip");
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        next = button(bar, "Next");
        done = button(bar, "Done");
        skip.setOnClickListener(v -> onSkipPressed(slides.get(current)));
        next.setOnClickListener(v -> leaveSlide());
        done.setOnClickListener(v -> leaveSlide());
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    private Button button(LinearLayout bar, String text) {
        Button button = new Button(this);
        button.setText(text);
        bar.addView(button);
        return button;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("slide", current);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (slides.size() - 1 == current) {
            show(current);
        } else {
            updateButtons();
        }
    }

    /**
     * Slides change only through the buttons, since there is no pager to swipe as in AppIntro2.
     */
    private void show(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, slides.get(index)).commitNow();
        updateButtons();
    }

    private void updateButtons() {
        boolean last = current == slides.size() - 1;
        // Wizard mode: Skip is offered on the first slide only
        skip.setVisibility(wizardMode && current > 0 ? View.GONE : View.VISIBLE);
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    public void setImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void showStatusBar(boolean show) {
        getWindow().setFlags(show ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * On later slides Skip is hidden and no Back button replaces it, whereas AppIntro's wizard
     * mode puts a Back button in Skip's place.
     */
    public void setWizardMode(boolean wizardMode) {
        this.wizardMode = wizardMode;
    }

    // Asked when the user leaves slide number slideNumber (1-based); required ones keep the user there
    public void askForPermissions(String[] permissions, int slideNumber, boolean required) {
        this.permissions.put(slideNumber, permissions);
        this.required.put(slideNumber, required);
    }

    // Next or Done: asks first for the slide's missing permissions
    private void leaveSlide() {
        String[] wanted = permissions.get(current + 1);
        if (wanted != null && firstDenied(wanted) != null) {
            ActivityCompat.requestPermissions(this, wanted, PERMISSIONS_REQUEST);
        } else {
            moveOn();
        }
    }

    private void moveOn() {
        Fragment old = slides.get(current);
        if (current == slides.size() - 1) {
            onDonePressed(old);
            return;
        }
        onNextSlide();
        show(current + 1);
        onSlideChanged(old, slides.get(current));
    }

    private String firstDenied(String[] names) {
        for (String name : names) {
            if (ContextCompat.checkSelfPermission(this, name) != PackageManager.PERMISSION_GRANTED) {
                return name;
            }
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, names, results);
        if (requestCode != PERMISSIONS_REQUEST) {
            return;
        }
        String denied = firstDenied(names);
        if (denied != null) {
            // No rationale to show means the user chose "don't ask again"
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, denied)) {
                onUserDeniedPermission(denied);
            } else {
                onUserDisabledPermission(denied);
            }
        }
        if (denied == null || !required.get(current + 1)) {
            moveOn();
        }
    }

    protected void onDonePressed(Fragment currentFragment) {
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    protected void onNextSlide() {
    }

    protected void onUserDeniedPermission(String permissionName) {
    }

    protected void onUserDisabledPermission(String permissionName) {
    }
}
