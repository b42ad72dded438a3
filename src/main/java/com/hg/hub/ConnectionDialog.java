/*
 * Builds the modal dialog that adds a database connection. Its fields are name, type, user,
 * password, database, host, port and certificate, most with a default text. When confirm runs,
 * saveConnection looks in connectionSource for a row matching the entered NAME. If there is none,
 * it inserts one value per field, sets confirmed and hides the dialog. Otherwise it shows an error
 * and the dialog stays open.
 */
package com.hg.hub;

import com.hg.sql.Condition;
import com.hg.sql.Table;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.util.HashMap;

import javax.swing.JPasswordField;

public class ConnectionDialog extends StatusHelper {

    /**
     * Each item pairs a stored code (the first argument) with the label shown to the user.
     */
    public static ChoiceBox createTypeChoices(){
        ChoiceBox typeChoices = new ChoiceBox();
        typeChoices.addItem(new ChoiceItem("LOC", "本地"));
        typeChoices.addItem(new ChoiceItem("NET", "网络"));
        typeChoices.addItem(new ChoiceItem("NETS", "安全网络"));
        typeChoices.addItem(new ChoiceItem("HTTP", "HTTP"));
        return typeChoices;
    }

    /**
     * The order the fields are added here is the order saveConnection walks items when it builds
     * the row.
     */
    public void addConnectionFields(){
    	items.add(new FormField("NAME", "名称", new SearchTextField("HG")));
    	items.add(new FormField("TYPE", "类型", createTypeChoices()));
        items.add(new FormField("USER", "用户", new SearchTextField("HG")));
        items.add(new FormField("PASSWORD", "口令", new JPasswordField("HG")));
        items.add(new FormField("INST", "数据库", new SearchTextField("HG")));
        items.add(new FormField("HOST", "服务器", new SearchTextField("localhost")));
        items.add(new FormField("PORT", "端口", new SearchTextField("1980")));
        items.add(new FormField("CERT", "证书", new SearchTextField()));
    }

    public void setWindowSize(){
        setSize(200,290);
    }
    
    public void confirm(){
    	saveConnection();
    }
    
    /**
     * items is filled before the content and button panels are created, and the size is set before
     * centerOnScreen, which places the dialog from its current size.
     */
    public ConnectionDialog(Table connectionSource){
    	this.connectionSource = connectionSource;
    	addConnectionFields();
        getContentPane().add(createPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setWindowSize();
        centerOnScreen();
        setTitle("新建数据库连接");
        setModal(true);
    }

    protected Table connectionSource;
    /** 保存连接信息 
     */
    protected void saveConnection(){
    	try{
	        Condition cond = new Condition(null, "NAME=" + quote("NAME") );
	        if(connectionSource.selectRows(null, null, "", cond).size() == 0){
	            HashMap data = new HashMap();
	            // Each form field becomes one map entry keyed by its name, such as NAME, TYPE or
	            // PORT.
	            for(int i = 0;i < items.size();i ++){
	            	FormField fd = (FormField)items.get(i);
	            	data.put(fd.name, getValue(fd.name));
	            }
	            connectionSource.insert(null, data);
	            confirmed = true;
		        setVisible(false);
	        } else {
	    		showError(new Exception("连接" + getValue("NAME") + "已经存在"));
	        }    		
    	} catch(Exception e){
    		com.hg.util.Log.error(HgException.getStackTraceMsg(e));
    	}
    }
}
