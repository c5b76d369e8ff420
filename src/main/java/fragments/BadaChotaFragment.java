package fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.pridanor.currentAffairs.R;

/**
 * Text size dialog. The slider starts at the stored zoom ("textSize" in BOOT_PREF, a percentage,
 * 120 by default, as the article pages read it) and hands every new value to the host's
 * onSliderSarkya, which applies it to the pages; the pages store it.
 */
public class BadaChotaFragment extends DialogFragment {

    // Slider range as text zoom percentages.
    private static final int MIN_TEXT_SIZE = 50;
    private static final int MAX_TEXT_SIZE = 250;
    private static final int DEFAULT_TEXT_SIZE = 120;

    private OnSarkayaListener mListener;

    public BadaChotaFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnSarkayaListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSarkayaListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bada_chota, container, false);
        SeekBar slider = (SeekBar) view.findViewById(R.id.text_size_slider);

        int textSize = getActivity().getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE)
                .getInt("textSize", DEFAULT_TEXT_SIZE);
        slider.setMax(MAX_TEXT_SIZE - MIN_TEXT_SIZE);
        slider.setProgress(textSize - MIN_TEXT_SIZE);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mListener.onSliderSarkya(progress + MIN_TEXT_SIZE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the activity that shows this dialog; value is the new text zoom percentage.
     */
    public interface OnSarkayaListener {
        void onSliderSarkya(int value);
    }
}
