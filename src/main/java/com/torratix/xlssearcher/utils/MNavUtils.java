/*
 * Wrappers around the Navigation controller of the activity's nav_host_fragment: reading the
 * current destination id, moving to the table screen, and popping the back stack. Every call looks
 * the controller up again, so the activity must host that fragment when called.
 */
package com.torratix.xlssearcher.utils;

import android.app.Activity;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.torratix.xlssearcher.R;

public class MNavUtils {
    private static NavController getNavController(Activity activity){
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    /**
     * Navigates only when the table screen is not already current and reports whether it did, so
     * repeated calls do not stack duplicate table destinations.
     */
    public static boolean showTableFragment(Activity activity){
        NavController navController = getNavController(activity);
        if (navController.getCurrentDestination().getId() != R.id.tableFragment) {
            navController.navigate(R.id.tableFragment);
            return true;
        }
        return false;
    }

    public static void popBackStack(Activity activity){
        NavController navController = getNavController(activity);
        navController.popBackStack();
    }

    public static int getFragmentId(Activity activity){
        return getNavController(activity).getCurrentDestination().getId();
    }

    public static boolean isRecent(Activity activity){
        return getFragmentId(activity) == R.id.recentFragment;
    }

    public static boolean isTable(Activity activity){
        return getFragmentId(activity) == R.id.tableFragment;
    }
}
