/*
 * Declares an EditTextPreference subclass that adds no behaviour and only passes the XML inflation
 * constructor through.
 */
package za.co.jaltatra.pfort.activities.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class CustomEditTextPreference extends EditTextPreference
{
    public CustomEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
