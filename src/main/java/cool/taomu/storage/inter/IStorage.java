package cool.taomu.storage.inter;

import java.io.Serializable;

/**
 * 数据管理接口
 * 
 *
 */
public interface IStorage {
	
	/**
	 * 添加
	 * 
	 * @param identifier	数据管理对象标识
	 * @param key			需要设置的key
	 * @param value			需要设置的value
	 * @return	操作是否成功
	 */
	public int put(String identifier,String key,Serializable value);

	/**
	 * 获取
	 * 
	 * @param identifier	数据管理对象标识
	 * @param key			需要获取的key
	 * @return	获取值
	 */
	public Serializable get(String identifier,String key);
	
	/**
	 * 执行删除
	 * 
	 * @param identifier	数据管理对象标识
	 * @param key			需要删除的key
	 */
	public void remove(String identifier,String key);
	
	/**
	 * 清除一个数据库
	 * 
	 * @param identifier
	 */
	public void clear(String identifier);
	
}
