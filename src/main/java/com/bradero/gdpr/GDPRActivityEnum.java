package com.bradero.gdpr;

import android.content.Intent;

/**
 * Which dialog GDPRActivity shows. The caller puts it in the intent under this class's name.
 */
public enum GDPRActivityEnum {
    GDPR_CONSENT,
    GDPR_OPT_OUT,
    GDPR_ASK_AGAIN;

    public static GDPRActivityEnum detachFrom(Intent intent) {
        return (GDPRActivityEnum) intent.getSerializableExtra(GDPRActivityEnum.class.getName());
    }
}
