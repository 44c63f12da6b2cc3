package uk.co.dalnotra.reader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.nimbl.educatorsolutions.R;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    public static class A extends AppCompatActivity {
        @Override protected void onCreate(Bundle b) { setTheme(R.style.BearReaderTheme); super.onCreate(b); new AlertDialog.Builder(this).setTitle("x").show(); }
    }
    @Test
    public void starts() {
        assertSame(RuntimeEnvironment.getApplication(), BearApplication.instance);
        assertEquals("Educator Solutions", BearApplication.context.getString(R.string.app_name));
        Robolectric.buildActivity(A.class).setup();
    }
}
