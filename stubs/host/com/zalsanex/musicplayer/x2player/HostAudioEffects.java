package com.zalsanex.musicplayer.x2player;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * Stand-in for the device's audio effect engines, which Robolectric only partly models: a
 * five-band equalizer with the platform's ten presets, bass boost and virtualizer strengths, and
 * reverb presets, each keeping the values it is given.
 */
public class HostAudioEffects {
    static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};

    @Implements(Equalizer.class)
    public static class HostEqualizer extends ShadowAudioEffect {
        private final short[] levels = new short[5];
        private short preset = 3;

        @Implementation
        protected short getNumberOfBands() {
            // Always five bands, where a device's equalizer reports its own band count, level
            // range and presets.
            return 5;
        }

        @Implementation
        protected short[] getBandLevelRange() {
            return new short[]{-1500, 1500};
        }

        @Implementation
        protected int getCenterFreq(short band) {
            // Centre frequencies are in milliHertz and quadruple per band: band 0 gives 60000 (60
            // Hz), band 4 gives 15360000 (15.36 kHz), where a device reports its own.
            return 60000 << (2 * band);
        }

        @Implementation
        protected short getBandLevel(short band) {
            return levels[band];
        }

        @Implementation
        protected void setBandLevel(short band, short level) {
            if (level < -1500 || level > 1500) {
                throw new IllegalArgumentException("band level " + level);
            }
            levels[band] = level;
        }

        @Implementation
        protected short getNumberOfPresets() {
            return (short) PRESETS.length;
        }

        @Implementation
        protected String getPresetName(short index) {
            return PRESETS[index];
        }

        /** Preset p lifts band b by (p - 3) * (b + 1) * 50 millibels. */
        @Implementation
        protected void usePreset(short index) {
            preset = index;
            for (short band = 0; band < levels.length; band++) {
                levels[band] = (short) ((index - 3) * (band + 1) * 50);
            }
        }

        @Implementation
        protected short getCurrentPreset() {
            return preset;
        }
    }

    @Implements(BassBoost.class)
    public static class HostBassBoost extends ShadowAudioEffect {
        private short strength;

        @Implementation
        protected boolean getStrengthSupported() {
            // Always true here; a device may report that the strength cannot be set.
            return true;
        }

        @Implementation
        protected void setStrength(short value) {
            strength = value;
        }

        @Implementation
        protected short getRoundedStrength() {
            // Returns exactly the strength last set, where a device may round it to a step it
            // supports.
            return strength;
        }
    }

    @Implements(Virtualizer.class)
    public static class HostVirtualizer extends ShadowAudioEffect {
        private short strength;

        @Implementation
        protected boolean getStrengthSupported() {
            return true;
        }

        @Implementation
        protected void setStrength(short value) {
            strength = value;
        }

        @Implementation
        protected short getRoundedStrength() {
            return strength;
        }
    }

    @Implements(PresetReverb.class)
    public static class HostPresetReverb extends ShadowAudioEffect {
        private short preset;

        @Implementation
        protected void setPreset(short value) {
            preset = value;
        }

        @Implementation
        protected short getPreset() {
            return preset;
        }
    }
}
