/*
 * Modal dialog that returns the chosen image as a string code: a name from one of the list tabs, a
 * file, or XDOC text entered on the last tab. Each list tab is backed by a ShapeList kept in
 * listPanels at the same index as its tab, and the dialog passes itself as the renderer that loads
 * each item's image by name. confirm, ClearAction and PickFileAction set result and close the
 * dialog; showDialog then turns the bare file marker into a chosen file encoded as Base64. A
 * checked pattern box adds a $ prefix.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.swing.ErrorHandler;
import com.hg.swing.Resource;
import com.hg.swing.TextArea;
import com.hg.xdoc.XImgLib;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 图片选择对话框.支持选择文件,选择内置的图案以及选择使用动态文本
 */
public class ImagePickerDialog extends BaseDialog implements ShapeRenderer{
    /**
     * 上次用户选择的图片信息
     */
    private String lastValue = "";
    /**
     * 对话框结果
     */
    public String result = null;
    /**
     * 图案选项
     */
    private JCheckBox patternCheck;
    /**
     * 选项卡面板
     */
    private JTabbedPane tabbedPane;
    private DocBuilder owner;
    /**
     * 保存所有的图片列表,下标与选项卡一致
     */
    private ArrayList listPanels = new ArrayList();
    /**
     * XDOC文本输入控件
     */
    protected TextArea textArea = new TextArea();

    /**
     * 显示对话框,直到用户选择一个图片或关闭对话框.
     *
     * @return 选择结果,从文件中选择时为图片编码
     */
    public String showDialog(){
        this.result = null;
        setVisible(true);
        // Only the file button leaves result as exactly ?; list picks are ? plus a name and skip
        // this branch. The encoded value is kept in lastValue and passed to the next chooseFile
        // call.
        if (confirmed && result != null && result.equals("?")){
            result = AppPaths.chooseFile(owner, new String[]{"$img"}, lastValue);
            result = ShapeFactory.imageFileToBase64(result);
            lastValue = result;
        }
        return result;
    }

    public ImagePickerDialog(DocBuilder owner){
        super();
        this.owner = owner;
        initUi();
        setModal(true);
    }

    public void initUi(){
        setTitle("图片选择");
        tabbedPane = new JTabbedPane();

        // These three tabs come from listImgNames filtered by first letter; the change listener
        // below relies on the pattern tab being index 1.
        addFilteredTab(tabbedPane, "纹理", "t");
        addFilteredTab(tabbedPane, "图案", "p");
        addFilteredTab(tabbedPane, "列表", "l");

        List libs = ShapeFactory.getImgLibs();
        for (int i = 0; i < libs.size(); i++){
            XImgLib lib = (XImgLib) libs.get(i);
            String[] shapes = lib.getImgs();
            ArrayList shapeList = new ArrayList();
            for (int j = 0; j < shapes.length; j++){
                // Entries join x, the library name, an underscore and the image name, e.g. library
                // lib1 with image star gives xlib1_star.
                shapeList.add("x" + lib.getName() + "_" + shapes[j]);
            }
            addListTab(tabbedPane, lib.getName(), shapeList, true);
        }
        textArea.setLineWrap(true);
        // Must stay the last tab: confirm treats the last index as text input and every earlier
        // index as a list in listPanels.
        tabbedPane.addTab("XDOC文本", new JScrollPane(textArea));
        tabbedPane.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e){
                // 选择图案页时默认勾选图案选项
                patternCheck.setSelected(tabbedPane.getSelectedIndex() == 1);
            }
        });

        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(520, 400);
        centerOnScreen();
    }

    /**
     * 添加一个内置的对象列表页
     *
     * @param pane     要添加的选项卡
     * @param title    选项卡标题
     * @param headChar 匹配ShapeFactory.listImgNames()对应的字符
     */
    private void addFilteredTab(JTabbedPane pane, String title, String headChar){
        String[] names = ShapeFactory.listImgNames();
        ArrayList list = new ArrayList();
        for (int i = 0; i < names.length; i++){
            if (names[i].startsWith(headChar)){
                list.add(names[i]);
            }
        }
        // Only the list tab, prefix l, passes true as the preserve flag.
        addListTab(pane, title, list, headChar.equals("l"));
    }

    /**
     * 为图片库创建一个列表页
     *
     * @param pane     要添加的选项卡
     * @param title    选项卡标题
     * @param imagIds  图片名称
     * @param preserve 传给ShapeList的标记
     */
    private void addListTab(JTabbedPane pane, String title, List imagIds, boolean preserve){
        ShapeList listPanel = new ShapeList(preserve, this);
        listPanel.setListData(imagIds.toArray()); //列表项为图片名称
        listPanel.addMouseListener(new MouseListener(){
            public void mouseClicked(MouseEvent event){
                if (event.getClickCount() == 2){
                    confirm();
                }
            }

            public void mousePressed(MouseEvent event){
            }

            public void mouseReleased(MouseEvent event){
            }

            public void mouseEntered(MouseEvent event){
            }

            public void mouseExited(MouseEvent event){
            }
        });
        listPanels.add(listPanel);
        pane.addTab(title, new JScrollPane(listPanel));
    }

    public void confirm(){
        if (tabbedPane.getSelectedIndex() == tabbedPane.getTabCount() - 1){
            // XDOC文本
            if (DocLoader2.findElement(null, textArea.getText()) == null){
                ErrorHandler.showMessage(this, "请输入正确的XDOC文本");
                return;
            }
            result = textArea.getText();
        } else{
            // 选择
            Object selected = ((ShapeList) listPanels.get(tabbedPane.getSelectedIndex())).getSelectedValue();
            // With nothing selected the dialog stays open and result is unchanged.
            if (selected == null){
                return;
            }
            // List picks carry a ? prefix, e.g. selecting t1 gives ?t1, or $?t1 once the pattern
            // box adds its prefix below.
            result = "?" + selected;
        }
        if (patternCheck.isSelected()){
            result = "$" + result;
        }
        super.confirm();
    }

    /** 以已设的结果关闭 */
    public void close(){
        // Skips the checks in confirm, so result keeps whatever ClearAction or PickFileAction set
        // just before calling.
        super.confirm();
    }

    protected JPanel createButtonPanel(){
        JPanel bottom = new JPanel();
        JButton clear = new JButton("清除");
        clear.addActionListener(new ClearAction(this, this));
        patternCheck = new JCheckBox("图案", false);
        bottom.add(patternCheck);
        bottom.add(clear);
        JButton files = new JButton("从文件中选择");
        files.addActionListener(new PickFileAction(this, this));
        bottom.add(files);
        JButton ok = new JButton("确定", Resource.getIcon("ok"));
        ok.addActionListener(new ConfirmAction(this, this));
        bottom.add(ok);
        bottom.add(createCancelButton());
        return bottom;
    }

    public BufferedImage render(Object obj){
        // Loads the image for a list item from its name string.
        return ShapeFactory.loadImage(obj.toString());
    }
}
