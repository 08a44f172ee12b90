/*
 * Response type for the physical-info commit request; it adds nothing to BaseResponseMsg.
 */
package cn.torraria.jialian.medicalathomeheart.http.response;

import cn.velnebex.core.http.response.BaseResponseMsg;

public class CommitPhysicalResponse extends BaseResponseMsg {
}
