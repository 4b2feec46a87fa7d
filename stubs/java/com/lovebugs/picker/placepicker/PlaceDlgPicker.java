// A stand-in for the lovebugs place picker library (called members only): an Activity that lets the
// user pick province, city and district from a small bundled list and returns extra "ADDRESS" as
// "province city district". A place without lower levels repeats its own name for them.
package com.lovebugs.picker.placepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class PlaceDlgPicker extends Activity {

    // "province|city:district,district|city" ...
    private static final String[] PLACES = {
            "北京市|北京市:东城区,西城区,朝阳区,海淀区",
            "上海市|上海市:黄浦区,徐汇区,浦东新区",
            "广东省|广州市:天河区,越秀区,海珠区|深圳市:福田区,南山区|东莞市",
            "浙江省|杭州市:西湖区,上城区|宁波市:海曙区,江北区",
            "四川省|成都市:锦江区,武侯区|绵阳市:涪城区",
            "台湾省"};

    private final List<String> items = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private String[] province;
    private String city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(position);
            }
        });
        setContentView(list);
        for (String p : PLACES) {
            items.add(p.split("\\|")[0]);
        }
    }

    private void pick(int position) {
        if (province == null) {
            province = PLACES[position].split("\\|");
            if (province.length == 1) {
                done(province[0], province[0]);
                return;
            }
            show(province, 1);
        } else if (city == null) {
            String[] c = province[position + 1].split(":");
            city = c[0];
            if (c.length == 1) {
                done(city, city);
                return;
            }
            show(c[1].split(","), 0);
        } else {
            done(city, items.get(position));
        }
    }

    private void show(String[] names, int from) {
        items.clear();
        for (int i = from; i < names.length; i++) {
            items.add(names[i].split(":")[0]);
        }
        adapter.notifyDataSetChanged();
    }

    private void done(String city, String district) {
        setResult(RESULT_OK, new Intent().putExtra("ADDRESS", province[0] + " " + city + " " + district));
        finish();
    }
}
