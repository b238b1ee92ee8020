/*
 * Bluetooth-binding event whose only field set is the first data value.
 */
package prirelin.zhihufu.eventbus;

/**
 * 事件蓝牙绑定 ACTIVITY
 */
public class BaseEventActivityBlueToothBind extends BaseEventBus {
    public BaseEventActivityBlueToothBind(Object eventData) {
        super(eventData);
    }
}
