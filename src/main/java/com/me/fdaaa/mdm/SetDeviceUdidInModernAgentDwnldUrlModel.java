/*
 * Describes a file-download generation step of type SET_DEVICE_UDID_IN_MODERN_AGENT_DWNLD_URL,
 * carrying a device udid and an encode-url flag on top of the inherited input, output and
 * matchers. Instances are fixed once built, apart from two lazily filled caches, and are created
 * through a Builder taken from the shared default instance or copied from an existing model or
 * base builder.
 */
package com.me.fdaaa.mdm;

import com.me.dmj.core.serialize.ByteSerial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SetDeviceUdidInModernAgentDwnldUrlModel extends FileDwnldIoModel
{
	@Deprecated
	@ByteSerial(id = 1)
	private final String udid;
	@ByteSerial(id = 2)
	private final boolean encodeUrl;

	/**
	 * Caches for getAdditionalParams and getHashCodeArgs, filled on first use; this is possible
	 * because udid and encodeUrl are final, and these two fields carry no ByteSerial id.
	 */
	private String additionalParams;
	private ArrayList<Object> hashCodeArgs;

	private SetDeviceUdidInModernAgentDwnldUrlModel(SetDeviceUdidInModernAgentDwnldUrlModel.Builder builder)
	{
		super(builder, FdaaaMdmUtil.MdmFileDwnldGenMethodType.SET_DEVICE_UDID_IN_MODERN_AGENT_DWNLD_URL);
		// A null builder, as used for DEFAULT_INSTANCE, leaves udid null and encodeUrl false.
		this.udid = builder != null ? builder.getUdid() : null;
		this.encodeUrl = builder != null ? builder.isEncodedUrl() : false;
		this.additionalParams = null;

		this.hashCodeArgs = null;
	}

	private SetDeviceUdidInModernAgentDwnldUrlModel()
	{
		this(null);
	}

	private static final SetDeviceUdidInModernAgentDwnldUrlModel DEFAULT_INSTANCE = new SetDeviceUdidInModernAgentDwnldUrlModel(null);

	public static SetDeviceUdidInModernAgentDwnldUrlModel.Builder newBuilder()
	{
		return DEFAULT_INSTANCE.toBuilder();
	}

	public static SetDeviceUdidInModernAgentDwnldUrlModel.Builder newBuilder(FileDwnldIoModel.Builder builder)
	{
		return DEFAULT_INSTANCE.toBuilder(builder);
	}

	@Override
	public SetDeviceUdidInModernAgentDwnldUrlModel.Builder toBuilder()
	{
		return new SetDeviceUdidInModernAgentDwnldUrlModel.Builder(this.getInput(), this.getOutput(), this.getMatchers(), this.udid, this.encodeUrl);
	}

	/**
	 * Mixes two sources: input, output and matchers come from the given builder, while udid and
	 * encodeUrl come from this model, so newBuilder(builder) yields a null udid and a false flag.
	 */
	public SetDeviceUdidInModernAgentDwnldUrlModel.Builder toBuilder(FileDwnldIoModel.Builder builder)
	{
		return new SetDeviceUdidInModernAgentDwnldUrlModel.Builder(builder.getInput(), builder.getOutput(), builder.getMatchers(), this.udid, this.encodeUrl);
	}

	public static class Builder extends FileDwnldIoModel.Builder
	{
		@Deprecated
		private String udid;
		private boolean encodedUrl;

		private Builder(String input, String output, List<FileDwnldMatchModel> matchers, String udid, boolean encodedUrl)
		{
			super(input, output, matchers);
			this.udid = udid;
			this.encodedUrl = encodedUrl;
		}

		public String getUdid()
		{
			return udid;
		}

		public boolean isEncodedUrl()
		{
			return encodedUrl;
		}

		@Deprecated
		public SetDeviceUdidInModernAgentDwnldUrlModel.Builder setUdid(String udid)
		{
			this.udid = udid;
			return this;
		}

		public SetDeviceUdidInModernAgentDwnldUrlModel.Builder setEncodedUrl(boolean encodedUrl)
		{
			this.encodedUrl = encodedUrl;
			return this;
		}
		
		@Override
		public SetDeviceUdidInModernAgentDwnldUrlModel build()
		{
			return new SetDeviceUdidInModernAgentDwnldUrlModel(this);
		}
	}

	@Deprecated
	public String getUdid()
	{
		return udid;
	}

	public boolean isEncodeUrl()
	{
		return encodeUrl;
	}

	
	@Override
	public String getAdditionalParams()
	{
		// Built only once; for example, udid "abc" with encodeUrl true gives "abc|true", and a
		// null udid is appended as the text "null".
		if (this.additionalParams == null)
		{
			StringBuilder additionalParamsBuilder = new StringBuilder();
			
			additionalParamsBuilder.append(udid);
			additionalParamsBuilder.append("|");
			additionalParamsBuilder.append(encodeUrl);
			
			this.additionalParams = additionalParamsBuilder.toString();
		}
		
		return this.additionalParams;
	}
	
	@Override
	protected ArrayList<Object> getHashCodeArgs()
	{
		// The cached list itself is returned, so a caller that changes it also changes every later
		// result.
		if (hashCodeArgs == null)
		{
			hashCodeArgs = new ArrayList<>(Arrays.asList(udid, encodeUrl));
		}
		return hashCodeArgs;
	}
	
	@Override
	public final org.json.JSONObject toJson()
	{
		org.json.JSONObject jsonObject = super.toJson();
		jsonObject.put("udid", udid);
		jsonObject.put("encodeUrl", encodeUrl);
		// Reads the cache field directly, so it holds a value only after getAdditionalParams has
		// run.
		jsonObject.put("additionalParams", additionalParams);
		return jsonObject;
	}

}
