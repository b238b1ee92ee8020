/*
 * EventBus event for the user search page, carrying data and a type code.
 */
package prirelin.zhihufu.eventbus;

/**
 * 事件 用户检索页
 */
public class BaseEventActivityUserIndex extends BaseEventBus {
    
    public BaseEventActivityUserIndex(Object eventData, int type) {
        super(eventData, type);
    }
    
}
