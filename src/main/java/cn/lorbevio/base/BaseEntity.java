package cn.lorbevio.base;

import java.io.Serializable;

/**
 * Base of the entities the app stores in its local database.
 */
public class BaseEntity implements Serializable {
}
