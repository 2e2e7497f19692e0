/*
 * Shows one tutorial page: a step label, a message and an image passed to newInstance. The values
 * travel through the fragment arguments and are read back in onCreate, so a page the pager
 * rebuilds shows the same content.
 */
package com.norrarix.foboultra.dialog;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.foboultra.R;

public class TutorialStepFragment extends android.support.v4.app.Fragment {

    String message, step;
    int imageId;

    public static TutorialStepFragment newInstance(String message, String step
            , int imageId) {
        TutorialStepFragment fragment = new TutorialStepFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("message", message);
        bundle.putInt("imageId", imageId);
        bundle.putString("step", step);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        imageId = getArguments().getInt("imageId");
        step = getArguments().getString("step");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the pager adds the returned view to its
        // container itself.
        View view = getActivity().getLayoutInflater().inflate(R.layout.view_tutorial, container, false);
        TextView textView_step = view.findViewById(R.id.tvTutorialstep);
        TextView textView = view.findViewById(R.id.tvTutorialMessage);
        ImageView imageView = view.findViewById(R.id.ivtutorial);

        textView_step.setText(step);
        // imageId comes from the adapter and is -1 when the type's image array had no resource at
        // that position.
        imageView.setImageResource(imageId);
        textView.setText(message);
        // Lets a message longer than the text view scroll inside it instead of being cut off.
        textView.setMovementMethod(new ScrollingMovementMethod());
        return view;
    }
}
