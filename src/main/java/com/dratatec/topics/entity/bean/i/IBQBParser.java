package com.dratatec.topics.entity.bean.i;

import com.dratatec.topics.entity.bean.BQB;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * @des 解析全局的XML文件的接口
 */
public interface IBQBParser {
	/**
	 * @des 解析兑换表情数据xml文件的接口
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public List<BQB> parse(InputStream is) throws Exception;

	/**
	 * @des 序列化兑换表情Xml文件的接口
	 * @param books
	 * @return
	 * @throws Exception
	 */
	public String serialize(List<BQB> books) throws Exception;

	/**
	 * 解析全局的XML文件将键值对保存在Map中
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> parseMap(InputStream is) throws Exception;
}
