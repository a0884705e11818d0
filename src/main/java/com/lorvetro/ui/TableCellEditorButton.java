/*
 * Cell editor that shows a Scan button inside a table cell. Clicking it copies the selected row of
 * MesClient.rowData into a new BindMaterialResp, then cancels editing so the cell value stays
 * unchanged.
 */
package com.lorvetro.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableCellEditorButton extends DefaultCellEditor {
    public static final Logger log = LoggerFactory.getLogger(TableCellEditorButton.class);//日志工具类
    private  JButton btn; // 编辑时显示的按钮

    /*
    构造方法
     */
    public TableCellEditorButton() {
        super(new JTextField());                // 以文本框构造默认编辑器
        this.setClickCountToStart(1);           // 单击，此句很重要，否则无法激发编辑事件。
        btn = new JButton("扫码");               // 按钮的显示文本
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                log.info("按钮事件触发----");
                // 获取所选择的行
                int selectedRow = MesClient.table.getSelectedRow();

                // Columns 0, 1, 2, 4, 5 and 6 map to title, batch serial, remaining times, craft,
                // material ID and type, and column 3 is not copied. The + "" turns each cell into
                // text, so a null cell becomes "null".
                BindMaterialResp bindMaterialResp = new BindMaterialResp();
                bindMaterialResp.setMaterialTitle(MesClient.rowData[selectedRow][0] + "");
                bindMaterialResp.setBatchSn(MesClient.rowData[selectedRow][1] + "");
                bindMaterialResp.setLastTimes(MesClient.rowData[selectedRow][2] + "");
                bindMaterialResp.setCraft(MesClient.rowData[selectedRow][4] + "");
                bindMaterialResp.setMaterialId(MesClient.rowData[selectedRow][5] + "");
                bindMaterialResp.setType(MesClient.rowData[selectedRow][6] + "");
                // 按钮只触发动作，结束编辑且不写回单元格
                cancelCellEditing();

            }
        });
    }

    /*
    返回按钮作为单元格编辑控件
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The same button is returned for every row and column; the row acted on comes from the
        // table selection, not from the row argument.
        return btn;
    }
}
