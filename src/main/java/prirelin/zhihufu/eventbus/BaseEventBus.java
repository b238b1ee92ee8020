/*
 * Base for the app's EventBus events. Each event carries up to two values of the same type and an
 * int type code that defaults to 0, and only the constructors set them. post() sends the instance
 * on the default bus, so subscribers receive it under its concrete subclass type.
 */
package prirelin.zhihufu.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * 事件总线基类
 */
public abstract class BaseEventBus<DataType> {
    private int type = 0;// 自行定义,只针对自己页面做不同逻辑处理
    private DataType eventData;// 参数
    private DataType eventData2;// 参数

    public BaseEventBus() {

    }
    
    public BaseEventBus(DataType eventData) {
        this.eventData = eventData;
    }
    
    public BaseEventBus(DataType eventData, int type) {
        this.eventData = eventData;
        this.type = type;
    }
    
    public BaseEventBus(DataType eventData, DataType eventData2, int type) {
        this.eventData = eventData;
        this.eventData2 = eventData2;
        this.type = type;
    }

    public int getType() {
        return type;
    }
    
    public DataType getEventData() {
        return eventData;
    }
    
    public DataType getEventData2() {
        return eventData2;
    }
    
    /**
     * 通过默认 EventBus 发送本事件
     */
    public void post() {
        EventBus.getDefault().post(this);
    }
    
}
