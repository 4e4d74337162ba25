/*
 * Plays audible clicks on a background thread by streaming 16-bit mono PCM at 44100 Hz to an
 * AudioTrack. setPulsesCount hands a count to the audio thread through a volatile flag. The loop
 * then places one-sample spikes for that count into the next write block and silences the buffer
 * afterwards. startThread must be called to begin playback, and stopThread ends the loop after the
 * current blocking write returns.
 */
package org.fe57.atomtag;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SoundThread {
    private static final String LOG_TAG = SoundThread.class.getSimpleName();
    private int pulsesCount;
    /**
     * Written after pulsesCount, so the audio thread that reads this volatile flag as true also
     * sees the new count.
     */
    private volatile boolean updatePulsesCount = false;
    private int write_samplerate = 44100;
    private AudioTrack audioTrack;
    private Thread thread;
    private boolean freq_update_request = true;
    private int max_volume = 0;
    private volatile boolean stopped = false;
    private AudioManager mAudioManager;
    private short[] output_s;
    private int min_output_buff_size_bytes = AudioTrack.getMinBufferSize(write_samplerate,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

    {
        min_output_buff_size_bytes *= 2;
    }

    private Runnable task = new Runnable() {
        private int pulses = 0;

        @Override
        public void run() {
            // The buffer holds 176400 shorts. The AudioTrack is given 176400 bytes, which is 88200
            // samples, and each loop writes limit = 88200 samples, or two seconds of audio.
            output_s = new short[write_samplerate * 2 * 4 / 2];
            int write_partitions = 2;
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    write_samplerate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    output_s.length,
                    AudioTrack.MODE_STREAM);
            int limit = output_s.length / write_partitions;
            audioTrack.play();
            while (!stopped) {
                if (updatePulsesCount) {
                    updatePulsesCount = false;
                    pulses = pulsesCount;
                    // place clicks at random positions spread over the written part of the buffer
                    if (pulses > 0) {
                        // For several pulses, the write block is split into intervals and one
                        // spike is placed randomly in each. For example, 5 pulses give an interval
                        // of 22050, and the fifth spike, which would start at 88200, is clamped to
                        // 88199.
                        if (pulses == 1) {
                            output_s[(int) (Math.random() * limit)] = (short) 5000;
                        } else {
                            int interval = limit / (pulses - 1);
                            if (interval < 1) interval = 2;
                            for (int i = 0; i < pulses; ++i) {
                                int next_pos = (int) (i * interval + (Math.random() * interval));
                                if (next_pos > limit - 1) next_pos = limit - 1;

                                output_s[next_pos] = (short) 5000;
                            }
                        }
                    }
                }
                pulses = 0;
                audioTrack.write(output_s, 0 , limit);
                // Zeroing after each write makes the following blocks silent until a new count
                // arrives.
                for (int i = 0; i < limit; ++i) {
                    output_s[i] = 0;
                }
            }

            audioTrack.stop();
            audioTrack.release();
        }

    };

    public SoundThread() {
    }

    public void setPulsesCount(int pulsesCount) {

        // Integer division means 50 gives 5 clicks, while any value below 10 gives none.
        this.pulsesCount = pulsesCount / 10;
        updatePulsesCount = true;
    }

    public void stopThread() {
        stopped = true;
    }

    public void startThread() {
        // Only the first call starts a thread. stopThread does not reset the thread field, so
        // later calls start nothing.
        if (thread == null) {
            stopped = false;
            thread = new Thread(task);
            thread.start();
        }
    }
}
