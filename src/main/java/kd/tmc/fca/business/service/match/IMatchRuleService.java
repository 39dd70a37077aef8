package kd.tmc.fca.business.service.match;

import java.util.List;

import kd.tmc.fca.business.service.match.bean.MatchResultBean;

/**
 * 功能描述：匹配规则服务
 */
public interface IMatchRuleService {

    /**
     * 按匹配规则匹配单据，返回每条单据（分录）的匹配结果
     */
    List<MatchResultBean> match();
}
