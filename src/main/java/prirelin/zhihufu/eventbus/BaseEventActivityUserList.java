/*
 * EventBus event for the user list page, carrying data and a type code.
 */
package prirelin.zhihufu.eventbus;

/**
 * 事件 用户列表页 ACTIVITY
 */
public class BaseEventActivityUserList extends BaseEventBus {
    
    public BaseEventActivityUserList(Object eventData, int type) {
        super(eventData, type);
    }
    
}
