/*
 * Holds city records nested as RECORDS.RECORD, each tying a city to a province id, and filters
 * them by province.
 */
package com.torbetro.psyciotherapy.room.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddressCityBean {

    public RecordBean RECORDS;

    public static class RecordBean {
        public List<CityBean> RECORD;
    }



    /**
     * Matches provinceid to pid by exact string equality, keeps input order and returns a new
     * list, which is empty when nothing matches.
     */
    public static List<CityBean> getCityByPid(List<CityBean> list, String pid) {


        List<CityBean> arrList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CityBean pb =list.get(i);
            String provinceid=pb.provinceid;
            if (provinceid.equals(pid)){
                arrList.add(pb);
            }
        }
        return arrList;
    }

    public static class CityBean implements Serializable {

        public String id;
        public String provinceid;
        public String cityid;
        public String city;
        public boolean isSelcet;

    }

}
