/*
 * Starts the Spring context, runs the LiuLi task named by the first argument, prints its result,
 * then closes the context and exits. The exit status is 0 when the task finishes and 1 on any
 * exception; for example, arguments removeCache liuli-example test menu remove that cached entry.
 */
package com.af.v4;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;

import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * @Description: 示例：按参数执行一项任务，打印结果后退出，如 get menu true
 */
@SpringBootApplication
public class LiuLiExampleApplication {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(LiuLiExampleApplication.class, args);
        LiuLiConfigService configService = context.getBean(LiuLiConfigService.class);
        LiuLiUtil liuLiUtil = context.getBean(LiuLiUtil.class);
        // Starts at failure and becomes 0 only after the task's result has been printed.
        int status = 1;
        try {
            // getCloudUrl and updateCloudUrl skip the override, so they read or set the stored URL
            // as it is. With no arguments, args[0] throws, which the generic catch prints before
            // exiting with status 1.
            if (!args[0].endsWith("CloudUrl")) {
                // 指向本机的云端替身，而不是内置的默认地址
                liuLiUtil.updateCloudUrl(context.getEnvironment().getProperty("liuli.cloud-url"));
            }
            System.out.println(switch (args[0]) {
                // With three arguments, the flag is parsed by Boolean.valueOf, so any text except
                // "true" in any case means false; with two, the single-argument get runs.
                case "get" -> args.length > 2 ? configService.get(args[1], Boolean.valueOf(args[2])) : configService.get(args[1]);
                case "addCache" -> {
                    // args[4] must be JSON object text; malformed text throws and ends with status
                    // 1.
                    configService.addCache(args[1], args[2], args[3], new JSONObject(args[4]));
                    yield "已加入缓存";
                }
                case "addDatabase" -> {
                    configService.addDatabase(args[1], args[2], args[3], new JSONObject(args[4]));
                    yield "已保存到数据库";
                }
                case "removeCache" -> {
                    configService.removeCache(args[1], args[2], args[3]);
                    yield "已移除缓存";
                }
                case "checkV4Version" -> {
                    liuLiUtil.checkV4Version(args[1]);
                    // 结果异步写入日志，稍候再退出
                    Thread.sleep(2000);
                    yield "已检查版本";
                }
                case "getCloudUrl" -> liuLiUtil.getCloudUrl();
                case "updateCloudUrl" -> {
                    liuLiUtil.updateCloudUrl(args[1]);
                    yield liuLiUtil.getCloudUrl();
                }
                default -> "未知任务：" + args[0];
            });
            status = 0;
        } catch (ServiceException e) {
            System.out.println("ServiceException，状态码：" + e.getCode() + "，原因：" + e.getMessage());
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            // The context is closed before System.exit ends the JVM with the chosen status.
            SpringApplication.exit(context);
            System.exit(status);
        }
    }
}
