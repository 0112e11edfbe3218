/*
 * Callback with one method, called when a door card is clicked and given that card's result.
 */
package cn.lorbevio.locker.interfaces;

import cn.lorbevio.locker.bean.result.DoorCardResult;

public interface DoorCardClickListener {

    void onCardClick(DoorCardResult doorCard);
}
