/*
 * An immutable pair built only through the constructor. There are no setters, so a row keeps its
 * label and content, null included, for its whole lifetime.
 */
package cn.lorbevio.locker.bean.bean;

/**
 * One label/value row of the factory-mode screen.
 */
public class FactoryInfoBean {
    private String factoryInfoLabel;
    private String factoryInfoContent;

    public FactoryInfoBean(String factoryInfoLabel, String factoryInfoContent) {
        this.factoryInfoLabel = factoryInfoLabel;
        this.factoryInfoContent = factoryInfoContent;
    }

    public String getFactoryInfoLabel() {
        return factoryInfoLabel;
    }

    public String getFactoryInfoContent() {
        return factoryInfoContent;
    }
}
