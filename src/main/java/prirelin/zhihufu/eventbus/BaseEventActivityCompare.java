/*
 * EventBus event for the comparison page, carrying data and a type code.
 */
package prirelin.zhihufu.eventbus;

/**
 * 事件 详细参考页 ACTIVITY
 */
public class BaseEventActivityCompare extends BaseEventBus {
    
    public BaseEventActivityCompare(Object eventData, int type) {
        super(eventData, type);
    }
    
}
