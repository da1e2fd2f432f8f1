package driven.management.cascading2.info.hadoop;

import driven.management.cascading.info.TapInfoParam;
import driven.management.cascading3.info.hfs.HfsTapInfo;

/**
 * TapInfo of a Cascading 2 Hfs tap; the same tap as in Cascading 3, so all of it is HfsTapInfo's.
 */
public class HadoopTapInfo extends HfsTapInfo {
    public HadoopTapInfo(TapInfoParam<Object> tapInfoParam) {
        super(tapInfoParam);
    }
}
