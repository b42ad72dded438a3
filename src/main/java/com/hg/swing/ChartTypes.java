/*
 * Builds the drop-down of chart kinds shown to the user, as a ChoiceBox filled with ChoiceItem
 * entries that each pair a short chart code with a Chinese display label.
 */
package com.hg.swing;

/**
 * <p>
 * 图形种类
 * </p>
 * 
 */
public class ChartTypes {
    /** 创建图形类型下拉框 */
    public static ChoiceBox createChartTypeBox() {
        ChoiceBox chartTypeBox = new ChoiceBox();
        // Each entry pairs the code kept for the chart with the label shown; the order of these
        // calls is the list order, so index 0 is the pie entry.
        chartTypeBox.addItem(new ChoiceItem("pie", "饼图"));
        chartTypeBox.addItem(new ChoiceItem("pie3d", "3D饼图"));
        chartTypeBox.addItem(new ChoiceItem("ring", "环状图"));
        chartTypeBox.addItem(new ChoiceItem("bar", "柱图"));
        chartTypeBox.addItem(new ChoiceItem("bar3d", "3D柱图"));
        chartTypeBox.addItem(new ChoiceItem("hbar", "横向柱图"));
        chartTypeBox.addItem(new ChoiceItem("hbar3d", "横向3D柱图"));
        chartTypeBox.addItem(new ChoiceItem("line", "线图"));
        chartTypeBox.addItem(new ChoiceItem("line3d", "3D线图"));
        chartTypeBox.addItem(new ChoiceItem("stack", "堆叠图"));
        chartTypeBox.addItem(new ChoiceItem("stack3d", "3D堆叠图"));
        chartTypeBox.addItem(new ChoiceItem("hstack", "横向堆叠图"));
        chartTypeBox.addItem(new ChoiceItem("hstack3d", "横向3D堆叠图"));
        chartTypeBox.addItem(new ChoiceItem("area", "面积图"));
        chartTypeBox.addItem(new ChoiceItem("scatter", "散点图"));
        chartTypeBox.addItem(new ChoiceItem("gant", "甘特图"));
        chartTypeBox.addItem(new ChoiceItem("meter", "仪表盘"));
        // Makes the pie entry the explicit starting choice.
        chartTypeBox.setSelectedIndex(0);
        return chartTypeBox;
    }
}
