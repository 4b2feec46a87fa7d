package com.garlalia.medical.patient.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.activity.NewHealthRecordsActivity;
import com.garlalia.medical.patient.activity.PatientMedicalRecordsActivity;
import com.garlalia.medical.patient.activity.ViewPagerImageActivity;
import com.garlalia.medical.patient.adapter.CommentAdapter;
import com.garlalia.medical.patient.bean.Comment;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.dialog.InputTextDialog;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.MyGridView;
import com.garlalia.medical.patient.utils.SysUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 病历档案
 */
public class ArchivesFragment extends BaseFragment {

    @ViewInject(R.id.archives_fgm_view)
    private PullToRefreshListView mPullRefreshListView;
    @ViewInject(R.id.archives_fgm_no_content)
    private ImageView noContentImage;
    @ViewInject(R.id.archives_fgm_no_permission)
    private ImageView noPermissionImage;
    private MyAdapter mAdapter;
    public boolean refresh = true;//刷新标志
    private ListView listView;
    private String userId;
    private CommentAdapter commentAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.archives_fgm;
    }

    @Override
    public void initControl() {
        commentAdapter = new CommentAdapter(getActivity());
        //判断是医生还是患者
        if (getActivity().getPackageName().equals("com.garlalia.medical.doctor")) {
            //如果是医院医生端进入此页面
            Bundle bundle = getArguments();
            if (bundle.getSerializable("USER_RECORD") != null) {
                UserRecords userRecord = (UserRecords) bundle.getSerializable("USER_RECORD");
                if (userRecord == null) {
                    Toast.makeText(getActivity(), "用户信息获取失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                userId = SysUtils.subStr(userRecord.getUserId());
            } else {
                userId = (String) bundle.getSerializable("userId");
            }
        } else {
            User user = MedicalApp.getInstance().getCurrentUser();
            userId = user.getUserId();
        }

        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                refresh = true;
                loadMedicalData(1);//加载更新

            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                //当数据不少于10条并且，当前页不等于最后一页
                if (listViews.size() >= 10 && pageCount != pageNo) {
                    refresh = false;
                    loadMedicalData(nextPageNo);// 加载更多
                } else {
                    Toast.makeText(getActivity(), "已是最后一页", Toast.LENGTH_SHORT).show();
                    mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    });
                }
            }
        });
        noContentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes through the activity, so its result is delivered to the
                // activity's onActivityResult, not this fragment's.
                getActivity().startActivityForResult(new Intent(
                        getActivity(), NewHealthRecordsActivity.class),
                        PatientMedicalRecordsActivity.NEW_HEALTH_RECORD_REQUEST);
            }
        });

        listView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(listView);
        mAdapter = new MyAdapter(getActivity());
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        loadMedicalData(1);
    }

    //加载病历数据
    public void loadMedicalData(int page) {
        HashMap map = new HashMap();
        map.put("pageNo", page);
        map.put("userId", userId);
        NetAccess.post("findUserHealthRecords.action", map,
                userHealthRecordsCallBack);
    }

    /**
     * Starts at 2 because the first load asks for page 1. Each response overwrites it.
     */
    private int nextPageNo = 2;//下一页
    private int pageCount = 0;//总页码
    private int pageNo = 0;//当前页
    private int currentPage = 1;//当前页码,如果刷新为1，如果下一页自增
    private List<View> listViews = new ArrayList<View>();
    //病历记录的回调
    private NetAccess.NetCallBack<Map> userHealthRecordsCallBack = new NetAccess.NetCallBack<Map>() {
        @Override
        public void onSuccess(Map map) {
            noContentImage.setVisibility(View.GONE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
            mPullRefreshListView.onRefreshComplete();
            // refresh is true for a pull-down or the first load, and this replaces the views. It
            // is false for load-more, and this appends to them.
            if (refresh) {
                currentPage = 1;
            } else {
                currentPage++;
            }
            if (refresh) {
                listViews.clear();
            }

            // Any missing paging key, a non-numeric value, or a record that fails to build lands
            // in the catch. The catch hides the list and shows the no-content image, which opens
            // NewHealthRecordsActivity when tapped.
            try {
                nextPageNo = Integer.parseInt(map.get("nextPageNo")
                        .toString().trim());

                pageCount = Integer.parseInt(map.get("pageCount")
                        .toString().trim());
                pageNo = Integer.parseInt(map.get("pageNo").toString()
                        .trim());
                ArrayList<HashMap> mlist = (ArrayList<HashMap>) map
                        .get("List");
                for (HashMap m : mlist) {
                    Map mp = new HashMap<String, String>();
                    mp.put("createDate", m.get("createDate"));
                    mp.put("content", m.get("content"));
                    mp.put("photo", m.get("photo"));
                    mp.put("comment", m.get("comment"));
                    mp.put("seqId", m.get("seqDataId"));

                    listViews.add(createSelfRecordView(mp));
                }
                mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                mPullRefreshListView.setVisibility(View.GONE);
                noContentImage.setVisibility(View.VISIBLE);
            }
            // 刷新时回到列表顶部
            if (refresh) {
                listView.setSelection(0);
            }
            // This uses the same more-pages rule as onPullUpToRefresh, so pull-up is offered only
            // when another page can exist; pull-down refresh stays on.
            if (listViews.size() >= 10 && pageCount != pageNo) {
                mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            } else {
                mPullRefreshListView
                        .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            mPullRefreshListView.onRefreshComplete();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            mPullRefreshListView.setVisibility(View.GONE);
            // Any request failure hides the list and shows the no-permission image.
            noPermissionImage.setVisibility(View.VISIBLE);
        }
    };

    /**
     * This adapter ignores convertView and returns the views already built in listViews. Each
     * record is inflated once in createSelfRecordView and kept for the life of the list.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listViews.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return listViews.get(position);
        }
    }

    /**
     * createDate must be at least 16 characters. Characters 0-9 are shown as the date and 11-15 as
     * the time, e.g. "yyyy-MM-dd HH:mm:ss" gives "yyyy-MM-dd" and "HH:mm". A shorter value throws
     * inside onSuccess, and the catch there shows the no-content image.
     */
    private View createSelfRecordView(Map m) {
        View recordView = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_user_records, null);
        ((TextView) recordView.findViewById(R.id.fragment_user_records_date))
                .setText(m.get("createDate").toString().substring(0, 10));
        ((TextView) recordView.findViewById(R.id.fragment_user_records_time))
                .setText(m.get("createDate").toString().substring(11, 16));
        if (!m.get("content").toString().isEmpty()) {
            ((TextView) recordView
                    .findViewById(R.id.fragment_user_records_content))
                    .setText(m.get("content").toString());
        } else {
            ((TextView) recordView
                    .findViewById(R.id.fragment_user_records_content))
                    .setVisibility(View.GONE);
        }
        MyGridView photo = (MyGridView) recordView
                .findViewById(R.id.fragment_user_records_photo);
        // 服务器病历获取图片
        final GridViewAdapter gridViewAdapter = new GridViewAdapter(
                getActivity());
        // Photos are shown only when the value is a list; otherwise the grid stays empty.
        if (m.get("photo") instanceof ArrayList) {
            gridViewAdapter.photo = (ArrayList<String>) m.get("photo");
            photo.setNumColumns(3);
            photo.setGravity(Gravity.CENTER);
            photo.setHorizontalSpacing(1);
            photo.setAdapter(gridViewAdapter);
            photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // All URLs are passed to the viewer, and INDEX selects the tapped image to
                    // show first.
                    String[] images_urls = new String[gridViewAdapter.photo
                            .size()];
                    for (int i = 0; i < gridViewAdapter.photo.size(); i++) {
                        images_urls[i] = gridViewAdapter.photo.get(i);
                    }
                    Intent intent = new Intent(getActivity(),
                            ViewPagerImageActivity.class);
                    intent.putExtra("INDEX", position);
                    intent.putExtra("IMAGES_URLS",
                            images_urls);
                    startActivity(intent);
                }
            });
        }

        final ViewGroup commentList = (ViewGroup) recordView.findViewById(R.id.fragment_user_records_comment);
        final String seqId = SysUtils.subStr(m.get("seqId").toString());

        recordView.findViewById(R.id.fragment_user_records_send_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog hands the entered text to UpdateHandler as msg.obj, which
                // handleMessage reads as a String.
                new InputTextDialog(getActivity(), getString(R.string.comments), "", new UpdateHandler(seqId, commentList)).show();
            }
        });


        // A String comment value is treated as having no comments; any other value is used as the
        // comment list.
        if (m.get("comment") instanceof String) {
            try {
                commentAdapter.setComments("");
            } catch (ParseException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            commentAdapter.setComments((List) m.get("comment"));
        }
        commentAdapter.fillList(commentList);
        return recordView;
    }

    private class UpdateHandler extends Handler {

        private String seqId;
        private ViewGroup commentList;

        public UpdateHandler(String seqId, ViewGroup commentList) {
            this.seqId = seqId;
            this.commentList = commentList;
        }

        @Override
        public void handleMessage(Message msg) {
            final String content = (String) msg.obj;
            Map<String, String> params = new HashMap<String, String>();
            params.put("seq_data_id", seqId);
            // JSONObject.quote escapes quotes, backslashes and control characters, so the body
            // stays valid JSON. For example, the input he said "hi" becomes {"chat":"he said
            // \"hi\""}.
            params.put("content", String.format("{\"chat\":%s}", JSONObject.quote(content)));

            NetAccess.post("saveCommentHealthRecord.action", params, new NetAccess.NetCallBack<Map>() {
                @Override
                public void onSuccess(Map t) {
                    // On success the comment is appended locally without reloading. Its creation
                    // time is the device clock.
                    Comment comment = new Comment();
                    comment.setChat(content);
                    comment.setCreateDate(SysUtils.convertDateTimeToString(new Date()));
                    comment.setUserId(MedicalApp.getInstance().getCurrentUser().getUserId());
                    commentAdapter.addCommentToList(commentList, comment);
                }

                @Override
                public void onFailure(HttpException error, String msg) {

                }
            });
        }
    }

    public class GridViewAdapter extends BaseAdapter {
        public ArrayList<String> photo = new ArrayList<String>();
        private Context context;

        public GridViewAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return photo.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageview;
            if (convertView == null) {
                imageview = new ImageView(context);
                imageview.setLayoutParams(new AbsListView.LayoutParams(200, 200));
                imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageview.setPadding(1, 1, 1, 1);
            } else {
                imageview = (ImageView) convertView;
            }
            String url = photo.get(position);
            if (url != null && !url.equals("")) {

                BitmapHelper.setAsyncBitmap(getActivity(), imageview, url);
            }
            return imageview;
        }
    }

}
