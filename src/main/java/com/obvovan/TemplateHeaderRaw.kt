/*
 * Maps raw template headers to PtouchTemplateInfo objects one to one, keeping input order; an
 * empty list gives an empty list.
 */
package com.obvovan

import com.obvovan.ptouch.sdk.PtouchTemplateInfo

internal fun transformTemplateHeaderRawListToPtouchTemplateInfoList(
	rawList: ArrayList<TemplateHeaderRaw>,
): ArrayList<PtouchTemplateInfo> {
	val outputList = ArrayList<PtouchTemplateInfo>()
	for (raw in rawList) {
		outputList.add(transformTemplateHeaderRawToPtouchTemplateInfo(raw = raw))
	}
	return outputList
}

internal fun transformTemplateHeaderRawToPtouchTemplateInfo(raw: TemplateHeaderRaw): PtouchTemplateInfo {
	// Size passed on is header size plus data size; arguments are positional.
	return PtouchTemplateInfo(
		raw.template_key,
		raw.file_header_size + raw.data_size,
		raw.checksum,
		raw.modified_date_epochmill,
		raw.file_name,
		raw.modified_date_filetime,
	)
}
