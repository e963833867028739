/*
 * Holds fixed Long identifiers of write-off types, match rules and one write-off scheme. Several
 * names share a single value: HXLB_PUR_OMIN with HXLB_OM_PUR, HXLB_PUR_OMREDBLUE with
 * HXLB_PUR_OM_RED, and HXLB_OM_OUT with HXLB_OM_IN. A test against either name of a pair therefore
 * also matches the other. Two ids are computed from others when the class loads. A few others are
 * literals one or two above a neighbour without being derived from it.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Every constant is a boxed Long, so compare them with equals or after unboxing. Using == between
 * two Long objects of this size compares references, not values.
 */
@SdkDeprecated
public class WriteOffTypeIdConst{
    /**
     * 委外采购-委外入库-委外采购
     */
    public static final Long HXLB_OS_PURIN = 1450063878372197376l;

    /**
     * 销售发票-销售出库
     */
    public static final Long HXLB_SALE = 1363792412954068992l;
    /**
     * 采购发票-采购入库
     */
    public static final Long HXLB_PUR = 1363765058710014976l;
    /**
     * 委外入库-委外采购
     */
    public static final Long HXLB_PUR_OMIN = 1467407200111652864l;
    /**
     * 生产退料-委外发料
     */
    public static final Long HXLB_PUR_OMRETURN = 1976781321162224640l;
    /**
     * 生产退料-委外发料
     */
    public static final Long PPGZ_PUR_OMRETURN = 1976791987084358656l;
    /**
     * 委外拆单退库红冲-委外拆单发料
     */
    public static final Long HXLB_PUR_OMREDBLUE = 1997370476992660480l;

    /**
     * Although PPGZ_PUR_OMSUPPLILER and HXFA_PUR_OMSUPPLILER share a name suffix, they carry
     * different values.
     */
    public static final Long PPGZ_PUR_OMSUPPLILER = 1982038404585504768l;
    /**
     * 核销规则-委外发料虚拟供应商-委外发料
     */
    public static final Long HXFA_PUR_OMSUPPLILER = 2012270095014861824l;
    /**
     * 采购发票-采购入库-红字冲抵
     */
    public static final Long HXLB_PUR_RED_FLUSH = 1363768884041091072l;
    /**
     * 销售发票-销售出库-红字冲抵
     */
    public static final Long HXLB_INVOICE_RED_FLUSH = 1363784324112976896l;
    /**
     * 采购入库-采购订单
     */
    public static final Long HXLB_PURRECEIVE = 1363787933403842560l;
    public static final Long HXLB_PURRECEIVE_RED_FLUSH = 1363782500303768576l;

    /**
     * 产品发票-产品入库-标准销售
     */
    public static final Long HXLB_PRODUCT_OM = 1370998081985711104l;

    /**
     * 产品发票-产品出库-标准销售-红字冲抵
     */
    public static final Long HXLB_PRODUCT_OM_RED = 1371000775752288256l;

    /**
     * 委外发票-委外入库-核销委外入库
     */
    public static final Long HXLB_PUR_OM_RED = 1997370476992660480l;

    /**
     * 产品发票-产品出库-简单销售-红字冲抵
     */
    public static final Long HXLB_SIMPLE_OM_RED = 1370991072632637440l;

    public static final Long HXLB_SIMPLE_OM = 1370968926363585536l;

    /**
     * 销售发票-销售出库-红字冲抵
     */
    public static final Long HXLB_OUT_RED_FLUSH = 1363799584391826432l;
    /**
     * HXLB_REVCF_FLUSH_REVCFM and HXLB_REVCF_FLUSH_REVCFM_RED below are this value plus 1 and plus
     * 2. They are written as literals, so changing this constant does not move them.
     */
    public static final Long HXLB_REVCF_RED_FLUSH = 1363801148019969024l;
    /**
     * 委外-采购
     */
    public static final Long HXLB_OM_PUR = 1467407200111652864l;
    /**
     * 委外-出库
     */
    public static final Long HXLB_OM_OUT = 1043280728797747200l;
    public static final Long HXLB_REC_PLAN = 1387751999499404288l;
    public static final Long HXLB_ORDER_PLAN = 1284773044778186752l;

    public static final Long HXLB_WTDX_SALES = 1112085633012131840L;
    public static final Long HXLB_WTDX_SALES_RETURN = 1114397901888449536l;
    /**
     * Equals HXLB_OM_OUT, so the two names cannot be told apart by value.
     */
    public static final Long HXLB_OM_IN = 1043280728797747200l;

    /**
     * 发票-入库 （数量）
     */
    public static final Long HXLB_AP_BUSBILL_QTY = 1399982985108795392L;
    /**
     * 发票-入库 （金额）
     */
    public static final Long HXLB_AP_BUSBILL_AMOUNT = 1402878481745856512L;
    /**
     * 发票-出库 （数量）
     */
    public static final Long HXLB_AR_BUSBILL_QTY = 1403501182361552896L;
    /**
     * 发票-出库 （金额）
     */
    public static final Long HXLB_AR_BUSBILL_AMOUNT = 1403592585204746240L;
    /**
     * 采购发票-采购入库
     */
    public static final Long HXLB_PUR_AP_FINAPBILL = HXLB_PUR + 2;

    /**
     * Computed when the class loads as HXLB_SALE + 2, that is 1363792412954068992 + 2 =
     * 1363792412954068994. HXLB_PUR_AP_FINAPBILL is computed the same way: 1363765058710014976 + 2
     * = 1363765058710014978. Both follow any change to their base constant.
     */
    public static final Long HXLB_SALE_AR_REVCFMBILL = HXLB_SALE + 2;

    public static final Long HXLB_REVCF_FLUSH_REVCFM = 1363801148019969025L;

    public static final Long HXLB_REVCF_FLUSH_REVCFM_RED = 1363801148019969026L;

    public static final Long HXLB_REC_PLAN_CONTRACT = 1387751999507792896L;

    public static final Long HXLB_INVOICE_AP_FINAPBILL = 1363784324121365504L;

    /**
     * A literal one above HXLB_INVOICE_AP_FINAPBILL, not computed from it.
     */
    public static final Long HXLB_INVOICE_RED_AP_FINAPBILL = 1363784324121365505L;


    public static final Long HXLB_PURRECEIVE_AP_FINAPBILL = 1363787933445785601L;


    public static final Long PRODUCT_OM_AP_FINAPBILL = 1370998081994099713L;

    public static final Long SIMPLE_OM_AP_FINAPBILL = 1370968926371974145L;

    public static final Long OM_AP_FINAPBILL = 1467407200153595905L;

    public static final Long PPGZ_INRED_BOTP_MATCH = 1363819749934368768L;

    public static final Long PPGZ_PUR_BOTP_MATCH = 1363816214496806912L;

    public static final Long PPGZ_RECEIVE_BOTP_MATCH = 1363822507009771520L;

    public static final Long PPGZ_RECEIVERED_BOTP_MATCH = 1363825098527607808L;

    public static final Long PPGZ_PRODUCT_BOTP_MATCH = 1371061906986502144L;
    public static final Long PPGZ_PRODUCTRED_BOTP_MATCH = 1371073614605978624L;

    public static final Long PPGZ_SALE_BOTP_MATCH = 1363833805374228480L;
    public static final Long PPGZ_OUTRED_BOTP_MATCH = 1363847643557530624L;

    public static final Long PPGZ_SIMPLE_OM_BOTP_MATCH = 1371016002946467840L;
    public static final Long PPGZ_SIMPLE_OM_RED_BOTP_MATCH = 1371053172457474048L;

    public final static Long PPGZ_PUR_OMIN_BOTP_MATCH = 1467433359885064192L;

    public final static Long PPGZ_EST_SHARE_PLUGIN_MATCH = 1762549650759358464L;
    public final static Long PPGZ_ACT_SHARE_PLUGIN_MATCH = 1762550052330413056L;
	/**
	 * 采购入库费用数据
	 */
    public final static Long HXLB_ACTUALFEE_SHARE = 1560135649820937216l;
    /**
     * 采购订单费用数据
     */
    public final static Long HXLB_ESTFEE_SHARE = 1543570053495091200l;
    /**
     * 销售订单费用数据
     */
    public final static Long HXLB_SALFEE_SHARE = 1737085165261417472l;

    public static final Long HXLB_WMQY_SDPP = 1509999024072177664l;
    public static final Long HXLB_WMQY_SDPP_SDP = 1910107959640217600l;
    public static final Long HXLB_WMQY_LDPP = 1510000409358514176l;
    public static final Long HXLB_SCQY = 1510001457808808960l;

    public final static Long HXLB_AR_SAL_BOTP = 1682538187484133376l;
    public final static Long PPGZ_AR_SAL_BOTP = 1682628186049181696l;

    /**
     * The quantity and amount variants are separate ids, both for the write-off type and for the
     * match rule.
     */
    public static final Long HXLB_AR_ORIGINAL_QTY_BOTP = 1693748335779055616l;

    public static final Long HXLB_AR_ORIGINAL_AMT_BOTP = 1693749472343164928l;

    public static final Long PPGZ_AR_ORIGINAL_QTY_BOTP = 1693752659301050368l;
    public static final Long PPGZ_AR_ORIGINAL_AMT_BOTP = 1693752186385008640l;
    /***
     * 销售发票-销售出库
     */
	public static final Long HXLB_ZPHX_XXFP = 1678334080959432704L;
	public static final Long HXLB_PUR_OMOUTREDBLUE = 1467392433468829696L;

	/***
	 * 赠品核销（实时成本）
	 */
	public static final Long HXLB_ZPHX_SEHX = 2031972212667324416L;

	public static final Long HXLB_QCYSKPP_ORDER = 2046520821786130432L;
}
