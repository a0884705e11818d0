/*
 * A row of mutually exclusive radio buttons whose chosen value is kept in result. The constructor
 * pairs each title with the value at the same index, stores that value as the button's name and
 * has each click write it to result. setResult selects a button by that name, and getResult reads
 * the value back.
 */
package com.lorvetro.component;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MesRadio extends JPanel{
    public static final Logger log= LoggerFactory.getLogger(MesRadio.class);
    private String result="";
    private Integer i=0;
    public MesRadio(String[] radioTitles,String[] radioVals){
        this.setLayout(new FlowLayout());
        ButtonGroup group = new ButtonGroup();

        // i walks the titles so that radioVals[i] picks the matching value; radioVals needs at
        // least as many entries as radioTitles, or the lookup throws.
        i=0;
        for(String title:radioTitles){
            JRadioButton radio = new JRadioButton(title);
            radio.setFont(new Font("微软雅黑", Font.PLAIN, 28));
            String val=radioVals[i];
            radio.setName(val);
            this.add(radio);
            group.add(radio);
            radio.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    result=val;
                    log.info("选择："+result);
                }
            });
            i++;
        }
    }
    /**
     * A ret that matches no button's name clears every button and leaves result empty; ret must
     * not be null, since equals is called on it.
     */
    public void setResult(String ret){
        result="";
        Component[] coms=this.getComponents();
        for(Component com:coms){
            if(com instanceof JRadioButton){
                JRadioButton radio =(JRadioButton)com;
                if(ret.equals(radio.getName())){
                    radio.setSelected(true);
                    result=radio.getName();
                }else{
                    radio.setSelected(false);
                }
            }
        }
    }
    public String getResult(){
        return result;
    }
}
