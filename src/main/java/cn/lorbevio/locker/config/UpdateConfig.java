package cn.lorbevio.locker.config;

/**
 * App-update state for this process: once the user puts off or closes an "M" or "H" update
 * dialog, it is not shown again until the app restarts.
 */
public class UpdateConfig {
    public static boolean updateIgnored = false;
}
