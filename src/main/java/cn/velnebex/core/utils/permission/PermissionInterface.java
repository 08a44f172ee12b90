package cn.velnebex.core.utils.permission;

/**
 * des：权限申请接口
 */
public interface PermissionInterface {

    /**
     * @return 请求权限的参数
     */
    String[] getPermissions();

    /**
     * @return 请求权限的请求码
     */
    int getPermissionsRequestCode();

    /**
     * 请求权限成功 执行此方法，做点什么
     */
    void requestPermissionsSuccess();

    /**
     * 请求权限失败 执行此方法，做点什么
     */
    void requestPermissionsFail();
}
