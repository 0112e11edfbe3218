/*
 * Holds three consecutive menu resource ID constants, 2131427328 to 2131427330, with no behavior.
 */
package cn.lorbevio.locker;

public final class R$menu {

    private R$menu() {
    }

    public static final int activity_auth_user_detail = 2131427328;
    public static final int activity_member_manager = 2131427329;
    public static final int menu_contextual_action_bar = 2131427330;
}
