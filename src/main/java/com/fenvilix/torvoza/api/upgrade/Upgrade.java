package com.fenvilix.torvoza.api.upgrade;

import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.rpc.CheckUpgradeRpc;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.RpcParams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;

/**
 * <p>
 * A Torvoza SKU, product, HW version, FS version, SW version, nid are checked against upgrade server. If it is determined that the client
 * should upgrade, it is returned to him a URL in order for accomplish his task.
 * </p>
 */
public class Upgrade {
	
	public enum SKU {
		ppdrive;
		
		public String getValue(){
			return "PPDRIVE";
		}
	}
	
	public enum PRODUCT {
		torvoza;
		
		public String getValue(){
			return "torvoza";
		}
	}
	
	public enum HWVERSION {
		MAC,WIN64,WIN32;

		public String getValue(){
			String ret = null;
			switch (this) {
			case MAC:
				ret = "MAC";
				break;
			case WIN64:
				ret = "WIN64";
				break;
			case WIN32:
				ret = "WIN32";
				break;
			default:
				throw new UnsupportedOperationException("No such hw version "+this.toString());
			}
			return ret;

		}
	}
	
	private static String upgradeURL = "https://upgrade.vendor.example/svc/xconnect";
	
	private final boolean needUpgrade;
	private final URL upgurl;

	private Upgrade(boolean needUpgrade, URL upgurl) {
		this.needUpgrade = needUpgrade;
		this.upgurl = upgurl;
	}

	/**
	 * Checks against upgrade URL 
	 * @param sku
	 * @param hwversion
	 * @param product
	 * @param swversion
	 * @return the upgrade state reported by the server
	 * @throws IOException
	 * @throws TorvozaException
	 */
	public static Upgrade checkUpgrade(SKU sku, HWVERSION hwversion,
			PRODUCT product, String swversion) throws IOException,
			TorvozaException {

		CheckUpgradeRpc rpc = new CheckUpgradeRpc(product.getValue(), sku
				.getValue(), hwversion.getValue(), "0.0", swversion, "");
		Invoker invoker = new Invoker(upgradeURL, Invoker.Output.json);
		String jsonResponse = invoker.invoke(rpc);
		RpcParams rpcParams = new RpcParams();
		rpcParams.putProduct(product.getValue());
		rpcParams.putSku(sku.getValue());
		rpcParams.putHwversion(hwversion.getValue());
		rpcParams.putFsversion("0.0");
		rpcParams.putSwversion(swversion);
		rpcParams.putNid("");

		JsonElement responseAsJson = HTTPUtils.parser.parse(jsonResponse);
		if (!responseAsJson.isJsonObject()){
			return new Upgrade(false, null);
		}
		JsonObject responseObj = responseAsJson.getAsJsonObject();
		String upgURL = JsonObjectUtil.getAsString(responseObj.get("upgurl"));
		Upgrade up;
		if (upgURL != null && !"".equalsIgnoreCase(upgURL))
			up = new Upgrade(true, new URL(upgURL));
		else
			up = new Upgrade(false, null);
		return up;
	}

	/**
	 * @return If new version exists, the URL where version can be downloaded. Null otherwise
	 */
	public URL getUpgradeUrl(){
		return upgurl;
	}
	
	/**
	 * @return true if a newer version exists. Should fall back on {@link #getUpgradeUrl()}
	 */
	public boolean needUpgrade(){
		return needUpgrade;
	}
}
