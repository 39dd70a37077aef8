package kd.tmc.fca.common.compare;

/**
 * 功能描述：源数据与目标数据的比较服务
 */
public interface CompareService {

    /**
     * 比较后返回未通过的规则，键与目标数据的键相同
     */
    BPlusTree<Long, CompareResult> invoke();
}
