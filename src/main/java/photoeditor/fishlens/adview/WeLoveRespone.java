/*
 * Gson model like PlayStoreResponse, read from the same AdActivity key, plus a banner per entry
 * that Glide loads.
 */
package photoeditor.fishlens.adview;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WeLoveRespone {

    @SerializedName("AdActivity") public ArrayList<weLove> weLoveArrayList =new ArrayList();

    public class weLove {
		public String name;
		public String app_id;
		public String image;
		public String link;
		public String desc;
		public String banner;
    }
}
