/*
 * Shows playback speed presets beside a SeekBar and keeps the two in step. Preset position p is
 * labelled with speed 0.5 * p + 0.5. Seek bar progress k stands for speed 0.5 + 0.1 * k, and one
 * preset spans five seek bar steps. Tapping preset p therefore sets the progress to 5 * p and
 * passes the matching speed to PlayerFragment.setPlaybackSpeed. After each tap every row is
 * rebound, so the highlight follows the seek bar.
 */
package com.lorvoro.bnaudiobooksdk;

import com.lorvoro.app.lib.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;

public class SpeedPresetAdapter extends RecyclerView.Adapter<SpeedPresetAdapter.SpeedPresetViewHolder> {

    private Activity activity;

    private RecyclerView recyclerView;
    private SeekBar speedSeekBar;
    /**
     * The step of the speed value for two neighbor
     */
    private final float speedStep = 0.5f;
    /**
     * The pattern #.## drops trailing zeros: 1.0 becomes "1" and 1.5 stays "1.5". Both label
     * strings go through it, so the float label and the double current speed produce the same
     * text.
     */
    private DecimalFormat speedFormat = new DecimalFormat("#.##");

    private PlayerFragment player;

    public SpeedPresetAdapter(PlayerFragment player, RecyclerView recyclerView, SeekBar speedSeekBar) {
        this.player = player;
        this.speedSeekBar = speedSeekBar;
        this.recyclerView = recyclerView;
        if (null != player) {
            this.activity = player.getActivity();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SpeedPresetAdapter.SpeedPresetViewHolder holder, int position) {
        // Binding does nothing while activity is null, which is the case when the adapter was
        // built with a null player.
        if (null != activity) {
            String speedValue = activity.getString(R.string.speed_setting,
                    speedFormat.format(speedStep * position + 0.5f));
            String currentSpeedValue = activity.getString(R.string.speed_setting,
                    speedFormat.format(0.5 + speedSeekBar.getProgress() * 0.1));

            holder.label.setText(speedValue);
            // A row is highlighted only when the seek bar sits on a multiple of five that matches
            // its position. With progress 7 the current speed reads 1.2, so no preset is
            // highlighted.
            if (speedValue.equalsIgnoreCase(currentSpeedValue)) {
                holder.label.setBackgroundResource(R.drawable.blue_rounded_corners_less_radius);
                holder.label.setTextColor(ContextCompat.getColor(player.getActivity(), R.color.white));
            } else {
                holder.label.setBackgroundResource(R.drawable.non_select_rounded_corners_less_radius);
                holder.label.setTextColor(ContextCompat.getColor(player.getActivity(), R.color.preset_text_color));
            }
        }
    }

    @NonNull
    @Override
    public SpeedPresetAdapter.SpeedPresetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.player_speed_presets_adapter_layout, parent, false);
        SpeedPresetViewHolder holder = new SpeedPresetViewHolder(view);

        view.setOnClickListener(presetClickListener);
        return holder;
    }

    private final View.OnClickListener presetClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tapped row's layout position is the same index that onBindViewHolder received as
            // position.
            int seekBarPosition = recyclerView.getChildLayoutPosition(v);
            // each preset spans five seek bar steps
            speedSeekBar.setProgress(seekBarPosition * 5);
            player.setPlaybackSpeed((float) (0.5 + 0.1 * speedSeekBar.getProgress()));
            notifyDataSetChanged();
        }
    };

    @Override
    public int getItemCount() {
        // With a seek bar maximum of 15 this gives 4 presets, 0.5 to 2. A maximum that is not a
        // multiple of 5 loses its remainder to integer division.
        return speedSeekBar.getMax() / 5 + 1;
    }

    public static class SpeedPresetViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public SpeedPresetViewHolder(View v) {
            super(v);
            label = v.findViewById(R.id.preset_text);
        }
    }
}
