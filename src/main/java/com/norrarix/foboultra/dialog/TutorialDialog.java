/*
 * Shows a full-screen, paged tutorial for the type string given to newInstance: "release",
 * "install" or "sensor_install". onCreateView builds a TutorialPagerAdapter that turns each page
 * index into a TutorialStepFragment, picks the title, and wires Next and Prev to move the pager
 * one page. Each page change goes through updateNavigation, which tracks currentPage and swaps
 * Next for Done on the last page. Skip and Done hand off to the caller's finishListener, and
 * onPause stores the checkbox under a key for the type.
 */
package com.norrarix.foboultra.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrarix.foboultra.R;

public class TutorialDialog extends android.support.v4.app.DialogFragment {
    /**
     * The page the buttons were last set for. updateNavigation moves it one step at a time and
     * never below 0.
     */
    private int currentPage = 0;
    private int pageCount = 0;
    private ViewPager viewPager;
    Button skipButton, nextButton, prevButton, doneButton;
    CheckBox defaultCheckBox;
    TutorialPagerAdapter pagerAdapter;
    View.OnClickListener finishListener;
    private String tutorialType;
    TextView titleView;

    public static TutorialDialog newInstance(String tutorial, View.OnClickListener finishListener) {
        TutorialDialog dialog = new TutorialDialog();

        Bundle bundle = new Bundle(1);
        bundle.putString("tutorial", tutorial);
        dialog.setArguments(bundle);

        dialog.finishListener = finishListener;
        return dialog;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The finish listener lives only in a field, so an instance re-created from saved state
        // has none: it closes rather than show buttons that cannot act.
        if (savedInstanceState != null) {
            dismiss();
        }
        tutorialType = getArguments().getString("tutorial");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_tutorial, null);

        // 画面全面表示
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        // The child fragment manager ties the page fragments to this dialog rather than to the
        // activity.
        pagerAdapter = new TutorialPagerAdapter(fragmentManager, tutorialType);
        // pageCount is fixed here from the adapter. updateNavigation compares against it, so it
        // must be set before any page change.
        pageCount = pagerAdapter.getCount();

        titleView = view.findViewById(R.id.tvTutorialTitle);
        String[] titles = getResources().getStringArray(R.array.tutorial_titles);
        // tutorial_titles is read by position: 0 for release, 1 for install, 2 for sensor_install.
        // Any other type keeps the title from the layout.
        if (tutorialType.equals("release")) {
            titleView.setText(titles[0]);
        } else if (tutorialType.equals("install")) {
            titleView.setText(titles[1]);
        } else if (tutorialType.equals("sensor_install")) {
            titleView.setText(titles[2]);
        }

        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only positions 0 to 4 are passed on, so from a sixth page on the buttons are not
                // updated.
                switch (position) {
                    case 0:
                        updateNavigation(position);
                        break;
                    case 1:
                        updateNavigation(position);
                        break;
                    case 2:
                        updateNavigation(position);
                        break;
                    case 3:
                        updateNavigation(position);
                        break;
                    case 4:
                        updateNavigation(position);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        skipButton = view.findViewById(R.id.btSkip);
        // The dialog does not close itself here; finishListener decides what Skip and Done do.
        skipButton.setOnClickListener(finishListener);

        prevButton = view.findViewById(R.id.btPREV);
        nextButton = view.findViewById(R.id.btNext);
        doneButton = view.findViewById(R.id.btDone);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ViewPager clamps a step past either end to its first or last page.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });

        // Prev Button action
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);

            }
        });

        doneButton.setOnClickListener(finishListener);

        defaultCheckBox = view.findViewById(R.id.ckDefault);

        return view;
    }

    /**
     * Moves currentPage one step toward position, then sets the buttons from the new value, so it
     * assumes each change is to a neighbouring page. Example with 4 pages: currentPage 2 and
     * position 3 give currentPage 3, which equals pageCount - 1, so Next is hidden and Done shown.
     * Position 2 then brings it back to 2, showing Next and hiding Done.
     */
    public void updateNavigation(int position) {
        if (currentPage < position) {
            if (currentPage < pageCount) {
                currentPage++;

                if (currentPage == pageCount - 1) {
                    nextButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                }

                // On page 0 the Prev label is a single space, so the button shows no text.
                if (currentPage > 0)
                    prevButton.setText(getString(R.string.menu_prev));
                else
                    prevButton.setText(" ");
            }
        } else if (currentPage > 0) {
            currentPage--;
            if (currentPage == pageCount - 1) {
                nextButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
            }

            if (currentPage > 0)
                prevButton.setText(getString(R.string.menu_prev));
            else
                prevButton.setText(" ");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, not only on finish, so the stored flag follows the checkbox's
        // latest state. sensor_install is saved as Tutorial_sensor, and commit writes before
        // onPause returns.
        SharedPreferences settings = getContext().getSharedPreferences("Pref_Tutorial", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (tutorialType.equals("install")) {
            editor.putBoolean("Tutorial_install", defaultCheckBox.isChecked());
        } else if (tutorialType.equals("release")) {
            editor.putBoolean("Tutorial_release", defaultCheckBox.isChecked());
        } else if (tutorialType.equals("sensor_install")) {
            editor.putBoolean("Tutorial_sensor", defaultCheckBox.isChecked());
        }
        editor.commit();
    }

    @Override
    public void onDestroyView() {
        // Each onCreateView makes a new adapter with its own TypedArray, so recycling here leaves
        // a later view unaffected.
        super.onDestroyView();
        // The pager asks for no more pages once the view is gone.
        pagerAdapter.images.recycle();
    }

    /**
     * The page count follows the subtitles array, so the shared steps array and the type's image
     * array need at least that many entries for getItem.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TypedArray images;
        public String[] subtitles, steps
                = TutorialDialog.this.getResources().getStringArray(R.array.steps);

        public TutorialPagerAdapter(android.support.v4.app.FragmentManager fm, String tutorialType) {
            super(fm);
            // Any other type leaves images and subtitles null, and getCount() then throws
            // NullPointerException.
            if (tutorialType.equals("release")) {
                images = TutorialDialog.this.getResources().obtainTypedArray(R.array.release_images);
                subtitles = TutorialDialog.this.getResources().getStringArray(R.array.release_details);
            } else if (tutorialType.equals("install")) {
                images = TutorialDialog.this.getResources().obtainTypedArray(R.array.install_images);
                subtitles = TutorialDialog.this.getResources().getStringArray(R.array.install_details);
            } else if (tutorialType.equals("sensor_install")) {
                images = TutorialDialog.this.getResources().obtainTypedArray(R.array.sensor_install_images);
                subtitles = TutorialDialog.this.getResources().getStringArray(R.array.install_sensor_details);
            }
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // An image entry with no resource gives -1, which is passed to the page unchanged.
            return TutorialStepFragment.newInstance(subtitles[position], steps[position], images.getResourceId(position, -1));
        }

        @Override
        public int getCount() {
            return subtitles.length;
        }
    }
}
