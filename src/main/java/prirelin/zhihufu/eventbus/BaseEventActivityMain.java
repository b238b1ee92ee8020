/*
 * EventBus event for the main test page, carrying data and type.
 */
package prirelin.zhihufu.eventbus;

/**
 * 事件测试 ACTIVITY
 */
public class BaseEventActivityMain extends BaseEventBus {
    
    public BaseEventActivityMain(Object eventData, int type) {
        super(eventData, type);
    }
    
}
