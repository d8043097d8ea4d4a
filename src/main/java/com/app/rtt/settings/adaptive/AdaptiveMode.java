package com.app.rtt.settings.adaptive;

import android.content.Context;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A set of thresholds for saving track points: turn in degrees, acceleration, speed in km/h,
 * distance in meters and the longest time between points in seconds. The name is the name of a
 * string resource, so that it shows in the user's language.
 */
@Entity(tableName = "adaptive_modes")
public class AdaptiveMode {
    @PrimaryKey(autoGenerate = true)
    int id;
    String name;
    int angle;
    float acceleration;
    int speed;
    int distance;
    int time;

    public int getId() {
        return id;
    }

    public int getAngle() {
        return angle;
    }

    public float getAcceleration() {
        return acceleration;
    }

    public int getSpeed() {
        return speed;
    }

    public int getDistance() {
        return distance;
    }

    public int getTime() {
        return time;
    }

    public String getName(Context context) {
        int res = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return res == 0 ? name : context.getString(res);
    }
}
