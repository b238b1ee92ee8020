/*
 * EventBus event for activities, carrying one or two data values and an optional int type code,
 * all passed to BaseEventBus.
 */
package prirelin.zhihufu.eventbus;

/**
 * 事件 ACTIVITY
 */
public class BaseEventActivity extends BaseEventBus {
    public BaseEventActivity(Object eventData) {
        super(eventData);
    }
    
    public BaseEventActivity(Object eventData, int type) {
        super(eventData, type);
    }
    
    public BaseEventActivity( Object eventData, Object eventData2,int type) {
        super( eventData, eventData2,type);
    }
}
