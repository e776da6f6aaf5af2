/*
 * Reports whether the device offers an equalizer audio effect. It compares the equalizer type
 * UUID, chosen once by API level in the static block, with the type of each effect from
 * AudioEffect.queryEffects.
 */
package com.zalsanex.musicplayer.x2player.ui;

import android.media.audiofx.AudioEffect;
import android.os.Build;

import java.util.UUID;

public class EqualizerUtils {

    private static UUID equalizerUuid;

    static{

        // before API 18 the equalizer effect type has to be given as a UUID string
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            equalizerUuid=AudioEffect.EFFECT_TYPE_EQUALIZER;
        else
            equalizerUuid=UUID.fromString("0bed4300-ddd6-11db-8f34-0002a5d5c51b");

    }

    public static boolean isEqualizerSupported(){
        boolean bool=false;

        for (AudioEffect.Descriptor descriptor:AudioEffect.queryEffects())
        {
            // The scan stops at the first match; an empty effect list gives false.
            if (equalizerUuid.equals(descriptor.type))
            {
                bool=true;
                break;
            }
        }

        return  bool;
    }
}
