/*
 * Routes the launch without showing a layout. An active Session opens CentralActivity and any
 * other state opens LoginActivity, then finish() removes this activity so Back does not return to
 * it.
 */
package cl.calretro.stockcheck.handlers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    /* NECESSARY METHODS */

    @Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);

        Session session = new Session(getApplicationContext());

        if (session.IsActive()) {
            Intent central = new Intent(getApplicationContext(), CentralActivity.class);
            startActivity(central);
        } else {
            Intent login = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(login);
        }

        finish();
    }

}
