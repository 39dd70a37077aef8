/* Stand-in for the treasury base framework's database routes. */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute TMC = DBRoute.of("tmc");
    public static final DBRoute BASE = DBRoute.of("sys.meta");
}
