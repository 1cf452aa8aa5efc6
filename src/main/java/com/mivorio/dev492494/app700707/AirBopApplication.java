package com.mivorio.dev492494.app700707;

import android.app.Application;

/**
 * Stand-in for the push service's application base class. Push messaging is an outside service
 * that is not part of this build, so this is a plain Application that registers nothing.
 */
public class AirBopApplication extends Application
{
}
